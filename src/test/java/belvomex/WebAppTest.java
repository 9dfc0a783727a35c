/*
 * Starts the web application once for the whole class and sends requests to it, checking bodies,
 * headers and status codes. start writes every script the tests use and creates the SQLite table
 * for the OData tests before serving; stop shuts the shared server down after all tests. The
 * log.rsd entity appends each SQL statement it is handed to sql.log, and sqlLog reads and deletes
 * that file, so a test can compare exactly the SQL that its requests produced. The server, its
 * folder and the database are shared by all tests.
 */
package belvomex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web application of src/main/webapp/WEB-INF/web.xml in an embedded Jetty, over scripts in a
 * temporary folder, driven over loopback HTTP.
 */
class WebAppTest {
  /**
   * Static so the one server started in start can serve this folder for every test.
   */
  @TempDir
  static Path app;
  static Server server;
  /**
   * The root URL with the bound port and a trailing slash; tests append script paths relative to
   * it.
   */
  static String base;
  static HttpClient http = HttpClient.newHttpClient();

  @BeforeAll
  static void start() throws Exception {
    // list.rsb declares one input in its info block, which the console help test reads back over
    // HTTP.
    write(app, "list.rsb", "<rsb:info desc=\"Lists.\"><input name=\"folder\" desc=\"Which.\"/></rsb:info><rsb:call op=\"fileListDir?path=[_input.folder]\"/>");
    write(app, "sub/a.txt", "a");
    write(app, "page.rst", "Hello [_input.name]!");
    write(app, "site/.rst", "<html>[_master.content]: <rsb:call op=\"[_master.content]\"/></html>");
    write(app, "site/page.rst", "Page of [_input.name]");
    // request.rst shows a link made absolute by tourl, the request method, a request header and a
    // cookie.
    write(app, "request.rst", "[_input.link | tourl(false)] [_request.method] [_httpheaders.X-Test] [_cookies.k]");
    // The multipart file part named doc arrives as _input.up_doc, a path that fileRead can open.
    write(app, "upload.rst", "<rsb:call op=\"fileRead?file=[_input.up_doc]\">[data]</rsb:call>|[_input.n#1]|[_input.n#2]|[_input.t]");
    write(app, "form.rst", "[_input.n#1]|[_input.n#2]|[_input.t]");
    write(app, "login.rst", "<rsb:call op=\"rsbAuthenticateUser?username=[_input.u]&password=[_input.p]\"/>[_input.u | isuserinrole(admin)]");
    write(app, "err.rsb", "<rsb:throw code=\"bad\" desc=\"Broken here\"/>");
    // schedulerStart is called with no url, so the operation fails, as scriptErrors checks.
    write(app, "nourl.rsb", "<rsb:call op=\"schedulerStart\"/>");
    write(app, "err.rst", "before <rsb:throw code=\"bad\" desc=\"Broken here\"/>");
    // odata.rsc serves the entity scripts beside it; people.rsd hands the _odata request to
    // dbQuery against people.db.
    write(app, "odata.rsc", "<rsb:info title=\"Northwind\"/><rsb:call op=\"rsbDataServices\" connection=\"people.db\"/>");
    write(app, "people.rsd", "<rsb:info title=\"people\"><output name=\"id\" datatype=\"int\" iskey=\"true\"/><output name=\"name\"/></rsb:info>"
        + "<rsb:call op=\"dbQuery\" input=\"_odata\"/>");
    // INTEGER PRIMARY KEY makes SQLite number new rows from 1, which the Location checks in
    // odataServiceOverASqliteTable rely on.
    DriverManager.getConnection("jdbc:sqlite:" + app.resolve("people.db")).createStatement().executeUpdate("CREATE TABLE people(id INTEGER PRIMARY KEY, name TEXT)");
    // The entity script keeps the SQL it is handed, one line per request.
    write(app, "log.rsd", "<rsb:info title=\"log\" desc=\"The SQL log.\">"
        + "<output name=\"file\" iskey=\"true\" desc=\"The log file.\"/><output name=\"cdate\" datatype=\"datetime\" desc=\"Its date.\"/></rsb:info>"
        + "<rsb:call op=\"fileWrite?file=sql.log&mode=append&data=[_odata.query]|[_odata.param:p0]|[_odata.param:id]%0A\"/>");
    server = serve(app);
    // The connector's port is read after start, because binding port 0 lets the system pick a free
    // one.
    base = "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/";
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  static void write(Path dir, String name, String text) throws Exception {
    // Parent folders are created first, so names such as events/webstart.rsb can be written.
    Files.createDirectories(dir.resolve(name).getParent());
    Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
  }

  /** The web app over the folder, on a free loopback port, with a user ann/pw in the role admin in
   *  a login service of the server, as the Jetty plugin's loginServices give it. */
  static Server serve(Path dir) throws Exception {
    // Port 0 on loopback picks a free port, so runs do not collide with other servers.
    Server s = new Server(new InetSocketAddress("127.0.0.1", 0));
    WebAppContext ctx = new WebAppContext();
    ctx.setResourceBase(dir.toString());
    // The descriptor path is resolved against the working directory, so the tests must run from
    // the project root.
    ctx.setDescriptor(Path.of("src/main/webapp/WEB-INF/web.xml").toAbsolutePath().toString());
    ctx.setContextPath("/");
    // Parent-first loading makes the web app use the classes of the test classpath.
    ctx.setParentLoaderPriority(true);
    UserStore users = new UserStore();
    users.addUser("ann", new Password("pw"), new String[] {"admin"});
    HashLoginService login = new HashLoginService("FeedHub");
    login.setUserStore(users);
    // The login service is added to the server rather than to the context;
    // loginThroughTheContainer relies on it for ann/pw.
    s.addBean(login);
    s.setHandler(ctx);
    s.start();
    return s;
  }

  static HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
    return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
  }

  static HttpResponse<String> get(String path) throws Exception {
    return send(HttpRequest.newBuilder(URI.create(base + path)));
  }

  static HttpResponse<String> post(String path, String type, String body) throws Exception {
    return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body)));
  }

  /** The lines the entity script logged since the last call. */
  static String sqlLog() throws Exception {
    Path log = app.resolve("sql.log");
    String s = Files.exists(log) ? Files.readString(log) : "";
    // A missing log reads as empty, and deleting it means the next call sees only lines written
    // after this one.
    Files.deleteIfExists(log);
    return s;
  }

  @Test
  void scriptWithQueryAndFormInputInEachFormat() throws Exception {
    HttpResponse<String> r = get("list.rsb?folder=sub&@json");
    assertEquals("application/json", r.headers().firstValue("Content-Type").get());
    // The @json, @rss and @soap flags in the query pick the output format; with @json the JSON is
    // wrapped in parentheses.
    assertTrue(r.body().startsWith("({\"items\":[{") && r.body().contains("\"name\":\"a.txt\""), r.body());
    // The form body supplies folder just as the query string does.
    r = post("list.rsb?@rss", "application/x-www-form-urlencoded", "folder=sub");
    assertTrue(r.body().contains("<rss version=\"2.0\">") && r.body().contains("<name>a.txt</name>"), r.body());
    r = get("list.rsb?folder=sub&@soap");
    assertTrue(r.body().contains("<soap:Envelope") && r.body().contains("<Value>a.txt</Value>"), r.body());
    // An unknown script gives 404.
    assertEquals(404, get("nothere.rsb").statusCode());
  }

  @Test
  void consoleHelpOfARemoteScript() throws Exception {
    String help = RSBConsoleTest.console(base + "list.rsb", "--help");
    // Given a script URL, the console prints the script's description and its input docs from its
    // info block.
    assertTrue(help.contains("Lists.") && help.contains("folder") && help.contains("Which."), help);
  }

  @Test
  void templateWithAndWithoutMaster() throws Exception {
    HttpResponse<String> r = get("page.rst?name=Ann");
    assertEquals("Hello Ann!", r.body());
    assertEquals("text/html", r.headers().firstValue("Content-Type").get());
    // Under site the .rst master wraps the page; [_master.content] holds page.rst, printed as text
    // and then used as the call target.
    assertEquals("<html>page.rst: Page of Ann</html>", get("site/page.rst?name=Ann").body());
  }

  @Test
  void odataEntitySets() throws Exception {
    // Called first to clear any lines left by earlier tests.
    sqlLog();
    String doc = get("odata.rsc/").body();
    assertTrue(doc.contains("<collection href=\"log\"><atom:title>log</atom:title></collection>"), doc);
    doc = get("odata.rsc/$metadata").body();
    assertTrue(doc.contains("<EntityType Name=\"log\">") && doc.contains("<Key><PropertyRef Name=\"file\"/></Key>")
        && doc.contains("<Property Name=\"cdate\" Type=\"Edm.DateTime\""), doc);
    doc = get("odata.rsc/log?$filter=file%20eq%20'x'&$top=2").body();
    assertTrue(doc.contains("<feed ") && doc.contains("<d:file"), doc);
    // Trace: $filter file eq 'x' becomes WHERE file = @p0 with p0 = x, and $top=2 becomes LIMIT 2.
    // Each log line is query|p0|id, and id is empty here.
    assertEquals("SELECT cdate,file FROM [log] WHERE file = @p0 LIMIT 2|x|\n", sqlLog());
    doc = get("odata.rsc/log('sql.log')").body();
    assertTrue(doc.contains("<entry ") && !doc.contains("<feed"), doc);
    // A key in parentheses addresses one entry: the query uses @id bound to sql.log, and the
    // answer is a single entry rather than a feed.
    assertEquals("SELECT cdate,file FROM [log] WHERE file=@id||sql.log\n", sqlLog());
    HttpResponse<String> r = post("odata.rsc/log", "application/json", "{\"file\":\"b.log\"}");
    assertEquals(201, r.statusCode());
    // A JSON POST is answered with 201 and logged as an INSERT of only the posted column.
    assertEquals("INSERT INTO [log] (file) VALUES (@p0)|b.log|\n", sqlLog());
    // a JSON date with a zone offset is the same instant as without
    post("odata.rsc/log", "application/json", "{\"cdate\":\"\\/Date(86400000+0100)\\/\"}");
    // 86400000 ms is one day after the epoch; the two posts must log identical lines, dates[0] and
    // dates[1].
    post("odata.rsc/log", "application/json", "{\"cdate\":\"\\/Date(86400000)\\/\"}");
    String[] dates = sqlLog().split("\n");
    assertEquals(dates[1], dates[0]);
  }

  @Test
  void odataServiceOverASqliteTable() throws Exception {
    int i = 0;
    for (String n : new String[] {"Ann", "Bo", "Cy"}) {
      HttpResponse<String> r = post("odata.rsc/people", "application/json", "{\"name\":\"" + n + "\"}");
      // Each Location header must name the new row, people(1) to people(3); when the header is
      // missing, the body is compared instead, so a failure shows it.
      assertEquals(base + "odata.rsc/people(" + ++i + ")", r.headers().firstValue("Location").orElse(r.body()));
    }
    // an Atom entry as the service writes it, as well as JSON
    String d = "http://schemas.microsoft.com/ado/2007/08/dataservices", entry = "<entry xmlns=\"http://www.w3.org/2005/Atom\"><content><m:properties xmlns:m=\""
        + d + "/metadata\" xmlns:d=\"" + d + "\"><d:name>Bea</d:name></m:properties></content></entry>";
    send(HttpRequest.newBuilder(URI.create(base + "odata.rsc/people(2)")).header("Content-Type", "application/atom+xml").PUT(HttpRequest.BodyPublishers.ofString(entry)));
    send(HttpRequest.newBuilder(URI.create(base + "odata.rsc/people(3)")).DELETE());
    // After row 2 is renamed to Bea by PUT and row 3 is deleted, two rows remain.
    assertEquals("2", get("odata.rsc/people/$count").body());
    String doc = get("odata.rsc/people?$skip=1&$inlinecount=allpages").body();
    // $skip=1 drops Ann (row 1) from the page, while $inlinecount still reports the total of 2.
    assertTrue(doc.contains("<m:count>2</m:count>") && doc.contains(">Bea<") && !doc.contains(">Ann<") && doc.contains("<id>" + base + "odata.rsc/people(2)</id>"), doc);
    // the console has no HTTP response, yet a POST with @odata answers the new entry
    doc = RSBConsoleTest.console(app.resolve("odata.rsc").toString(), "-odata:path", "people", "-odata:postdata", "{\"name\":\"Di\"}", "@x-http-method", "post", "@odata");
    // The console passes the path and the posted data as odata: inputs and the method through
    // @x-http-method.
    assertTrue(doc.contains("<entry>") && doc.contains(">Di<"), doc);
  }

  @Test
  void webstartAndWebendEvents(@TempDir Path other) throws Exception {
    write(other, "events/webstart.rsb", "<rsb:call op=\"fileWrite?file=started.txt&data=up\"/>");
    write(other, "events/webend.rsb", "<rsb:call op=\"fileWrite?file=ended.txt&data=down\"/>");
    Server s = serve(other);
    // webstart runs before serve returns and webend only when the server stops; their fileWrite
    // paths land in the events folder, beside the scripts.
    assertEquals("up", Files.readString(other.resolve("events/started.txt")));
    assertTrue(Files.notExists(other.resolve("events/ended.txt")));
    s.stop();
    assertEquals("down", Files.readString(other.resolve("events/ended.txt")));
  }

  @Test
  void requestItemsAndFormattersAndWriterHeaders() throws Exception {
    HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(base + "request.rst?link=x/y.rst")).header("X-Test", "hi").header("Cookie", "k=v1"));
    // tourl(false) turns x/y.rst into a URL under base, and the X-Test header and the k cookie
    // come through as hi and v1.
    assertEquals(base + "x/y.rst GET hi v1", r.body());
    // the OData writer answers an error with status 400 and its content type
    r = get("err.rsb?@odata");
    assertEquals(400, r.statusCode());
    assertEquals("application/xml", r.headers().firstValue("Content-Type").get());
    assertTrue(r.body().contains("<code>bad</code>"), r.body());
  }

  @Test
  void scriptErrors() throws Exception {
    String page = get("err.rst").body();
    // In a template, the output before the throw is kept and the error is appended as red HTML.
    assertTrue(page.startsWith("before Exception happened:<br/><pre>\n<font color='red'>Broken here</font>"), page);
    // With @json the error becomes one item with rsb:ecode and rsb:emessage.
    assertEquals("({\"items\":[{\"rsb:ecode\":\"bad\",\"rsb:emessage\":\"Broken here\"}]})", get("err.rsb?@json").body());
    // an operation's RsbStackTraceException is an error like any other
    assertEquals("({\"items\":[{\"rsb:ecode\":\"system\",\"rsb:emessage\":\"The url must be specified.\"}]})", get("nourl.rsb?@json").body());
  }

  @Test
  void odataQueryBuilding() throws Exception {
    sqlLog();
    get("odata.rsc/log?$filter=file%20eq%20'it''s'%20or%20cdate%20ne%20'x'&$orderby=cdate%20desc&$skip=1&$top=2&$select=file");
    // Trace: 'it''s' is an escaped quote, so p0 is it's; ne becomes <> and or becomes OR; $skip=1
    // with $top=2 gives LIMIT 1, 2; $select keeps only file. The log records only p0, so p1 = x
    // does not appear.
    assertEquals("SELECT file FROM [log] WHERE file = @p0 OR cdate <> @p1 ORDER BY cdate desc LIMIT 1, 2|it's|\n", sqlLog());
    // Each unsupported operator, unknown column or bad direction is answered with an error message
    // naming it.
    assertTrue(get("odata.rsc/log?$filter=file%20like%20'x'").body().contains("Unsupported operator: like"));
    assertTrue(get("odata.rsc/log?$select=nope").body().contains("Unknown column in $select: nope"));
    assertTrue(get("odata.rsc/log?$orderby=file%20up").body().contains("Unknown $orderby direction: up"));
    assertTrue(post("odata.rsc/log", "application/json", "{\"nope\":\"x\"}").body().contains("Unknown column in the posted data: nope"));
    assertTrue(send(HttpRequest.newBuilder(URI.create(base + "odata.rsc/log('a')")).PUT(HttpRequest.BodyPublishers.ofString("{\"nope\":\"x\"}")))
        .body().contains("Unknown column in the posted data: nope"));
    // None of these rejected requests reached the entity script, so nothing was logged.
    assertEquals("", sqlLog());
  }

  @Test
  void odataFormatOptionAndDeclaredTypes() throws Exception {
    // Without $format the Atom output types cdate from its declared datetime.
    assertTrue(get("odata.rsc/log").body().contains("<d:cdate m:type=\"Edm.DateTime\">"));
    String doc = get("odata.rsc/log?$format=json").body();
    assertTrue(doc.startsWith("{\"d\":[") && doc.contains("\"cdate\":\"\\/Date("), doc);
    // json is accepted as a $format value, while xml is refused.
    assertTrue(get("odata.rsc/log?$format=xml").body().contains("Invalid $format query option"));
    // Clears the lines these reads logged, so later tests start from an empty log.
    sqlLog();
  }

  @Test
  void formParsing() throws Exception {
    String b = "--XyZ\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"up.txt\"\r\n\r\nuploaded\r\n"
        + "--XyZ\r\nContent-Disposition: form-data; name=\"t\"\r\n\r\ntext\r\n--XyZ--\r\n";
    // The query's n=a&n=b become n#1 and n#2; the multipart text field t and the file part doc are
    // added.
    assertEquals("uploaded|a|b|text", post("upload.rst?n=a&n=b", "multipart/form-data; boundary=XyZ", b).body());
    // Posted form fields add to the query input: n=a from the query is n#1 and the posted n=c is
    // n#2.
    assertEquals("a|c|posted", post("form.rst?n=a", "application/x-www-form-urlencoded", "t=posted&n=c").body());
  }

  @Test
  void loginThroughTheContainer() throws Exception {
    // rsbAuthenticateUser checks the server's login service; with the right password ann is in the
    // role admin.
    assertEquals("true", get("login.rst?u=ann&p=pw").body());
    // A wrong password makes the call fail, and the page shows the error.
    assertTrue(get("login.rst?u=ann&p=wrong").body().contains("Exception happened"));
  }
}

/*
 * Translates OData-style requests into SQL statements and runs them through the scripts that model
 * each entity. exec chooses JSON or Atom output from the Accept header and $format. It copies
 * $-options from the query string into the session's root meta item and parses any posted body
 * into an internal "_postdata" item. It then dispatches on the path: an empty path lists the
 * entities, $metadata writes column metadata, and any other path reads the entity's schema through
 * rsbGetInfo and builds a SELECT, INSERT, UPDATE or DELETE according to the HTTP method. The
 * builders write the query and its @-parameters onto the "_odata" item, check every column against
 * columnAliases, and finally execute the entity's script.
 */
package belvomex.rsbops;

import GalteDex.CallbackOperation;
import GalteDex.ConnectionException;
import GalteDex.ContextAdapter;
import GalteDex.RequestInfo;
import GalteDex.RequestScope;
import GalteDex.ScriptContext;
import GalteDex.ScriptFrame;
import GalteDex.ScriptItem;
import GalteDex.PathUtil;
import GalteDex.JsonFeedParser;
import GalteDex.TextUtil;

import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import belvomex.RSBCallback;
import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

/**
* Exposes scripts as OData entity sets and translates OData requests
* into SQL queries that are passed on to those scripts.
*/
public class DataServices implements RSBOperation{

	/**
	 * Container name, taken in exec from the title of the calling script; schemaName is derived
	 * from it.
	 */
	private String databaseName=null;
	/**
	 * Overwritten in exec with the calling frame's path; loadEntities lists the directory of this
	 * path.
	 */
	private String modelPath="db.rsd";
	private String schemaName=null;

	/**
	 * Entity name to script file. loadEntities fills it, or exec fills it with the single
	 * requested entity; executeEntity looks scripts up here.
	 */
	private Hashtable entityFiles=new Hashtable();
	/**
	 * Lowercased column name to lowercased alias, built from the schema in exec. A column with an
	 * empty alias maps to an empty string. isKnownColumn accepts keys and values alike, and the
	 * builders turn an alias back into its column by scanning the values.
	 */
	private Hashtable columnAliases=new Hashtable();

	private RSBContext context;

	/**
	 * The script context behind the adapter, set at the start of exec and used by every helper
	 * afterwards.
	 */
	private ScriptContext session;
	/**
	 * Read from the usealiases input only on the entity branch. When false, aliases in a request
	 * are mapped back to real column names, and SELECT emits "column AS alias".
	 */
	private boolean useAliases=false;
	/**
	 * The session's root meta item. It holds the parsed odata:* options and is passed as input to
	 * every entity script run.
	 */
	private ScriptItem odataOptions=null;
	
	/**
	 * Inputs whose names end in "#" are repeatable; loadEntities reads operation and name by
	 * index.
	 */
	public String info(){

		return "<rsb:info desc='Sets the data model for the entities as EDM enabling ADO.NET data services operations (ODATA).'>" +
				"<ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/>" +
				"<input name=odata:path desc='The request path info which is available from the BelvoMex engine automatically when used within a web-server. e.g. db.rsd/Customers(&apos;John&apos;). It is used to interpret the operation requested.' default=''/>" +
				"<input name=odata:query desc='The request query info which is available from the BelvoMex engine when used within a web-server.' default=''/>" +
				"<input name=odata:postdata desc='The request postdata info which is available from the BelvoMex engine when used within a web-server.' default=''/>" +
				"<input name=odata:select desc='The OData select parameter.' />" +
				"<input name=odata:filter desc='The OData filter parameter.'/>" +
				"<input name=odata:top desc='The OData top parameter.' />" +
				"<input name=odata:skip desc='The OData skip parameter.' />" +
				"<input name=cacheoptions desc='The cache options.' />" +
				"<input name=operation# desc='The name of a script or operation that should be modelled as a table.  If no operations are specified, all the scripts in the current folder will be exposed as tables.' default='' />"+
				"<input name=name# desc='The name given to the table modelled by the operation specfified in operation. The names are required if operation is specified.' default='' />" +
				"<input name=connection desc='The connection string.'/>" +
				"<input name=usealiases desc='Whether to use table alias and column alias to combine sql statement.' values='true,false'/>" +
				"</rsb:info>";
	}



	/**
	 * Dispatch depends on this order: output format, then options, then postdata. The builders
	 * read session, context and odataOptions, which are all set here first.
	 */
	public void exec(RSBContext context) {

		session=((ContextAdapter)context).getContext();
		ScriptItem metaitem=session.newItem();

		// Builders receive this item as aOdataOptions and put query, select, filter and the
		// param:* values on it.
		session.putItem("_odata", metaitem);
		
		boolean isJSON = false;

		RequestInfo requestinfo=null;
			
    	// Only inside a web request. Otherwise requestinfo stays null, isJSON stays false, and
    	// path and query must come from the inputs.
    	if (RequestScope.current()!=null){
    		requestinfo=RequestScope.current().getRequestInfo();
    		// A header such as "application/json;odata=verbose" selects JSON because the test is a
    		// substring match.
    		String accept = requestinfo.getHeader("accept");
    		if (accept == null)
    		{
    			isJSON = false;
    		}
    		else if (accept.contains("application/json"))
    		{
    			isJSON = true;
    		}
    		else
    		{
    			isJSON = false;
    		}
    	}
		
    	// We want to force JSON
		if (isJSON) {
			session.getState().format="odata_json";
		}
		
		// All the meta information will be stored here.
		odataOptions=session.rootMeta();
		
		this.context=context;

		// The top frame is the script calling this operation; its title names the container and
		// its path locates the model.
		ScriptFrame frame=(ScriptFrame)session.getState().frames.peek();
		databaseName=frame.getScript().title;
		modelPath=frame.getPath();
		
		// Example: a script titled "Sales" gives container "Sales" and schema "SalesSchema". An
		// empty or missing title falls back to the fixed default.
		if (databaseName==null || databaseName.equals("")){
			databaseName="BelvoMexDB";
		}
		schemaName=databaseName+"Schema";


 
		
		odataOptions.assign("odata:container", databaseName);
		odataOptions.assign("odata:schema", schemaName);
		// The service's URL: the writers' xml:base, so entry ids and Location are absolute.
		odataOptions.assign("odata:link", PathUtil.currentPath());
 		
 		
 		// Path precedence: the odata:path input, then an existing odata:path meta value, then the
 		// request's path info.
 		if (!TextUtil.isEmpty(context.getInput("odata:path"))) 
 		{
 			odataOptions.assign("odata:path", context.getInput("odata:path"));
 		}
 		String path = odataOptions.getValueOf("odata:path", true);
 		if (TextUtil.isEmpty(path) && requestinfo != null) 
 		{
 			path = requestinfo.getPathInfo();
 		}
 			 		
 		if (!TextUtil.isEmpty(context.getInput("odata:query")))
 		{
 			String qs = context.getInput("odata:query");
 			// Each pair is split at its first "=", so values may contain "=". Pairs without "="
 			// are skipped. Only $-names are kept: "$top=10&x=1" stores odata:top = "10" and
 			// ignores x. Values are URL-decoded; names are not.
 			String[] queries = TextUtil.split2(qs, true, "&");
 			for (int i = 0; i < queries.length ; i++)
 			{
 				String[] qval;
 				qval=queries[i].split("=", 2);
 				if (qval != null && qval.length >= 2)
 				{
 					String q = qval[0];
 					String v = qval[1];
 					if (q.charAt(0) == '$')
 					{
 						odataOptions.assign("odata:" + q.substring(1), URLDecoder.decode(v, StandardCharsets.UTF_8));	
 					}
 				}
 			}
 			// The raw query string is also stored so that later checks see a non-empty
 			// odata:query.
 			odataOptions.assign("odata:query", qs);
 		}
		// $format overrides the Accept header and is compared case-insensitively; any value other
		// than atom or json rejects the request.
		String format = odataOptions.getValueOf("odata:format", true);
		if (!TextUtil.isEmpty(format)) {
			String formatLower = format.toLowerCase();
			if (formatLower.equals("atom")) {
				session.getState().format = "odata";
			}
			else if (formatLower.equals("json")) {
				isJSON = true;
				session.getState().format = "odata_json";
			}
			else {
				throw new RSBException("dataservices", "Invalid $format query option - the only acceptable values are \"json\" and \"atom\".");
			}
		}

 		if (TextUtil.isEmpty(odataOptions.getValueOf("odata:query", true)) && requestinfo != null) 
 		{
 			requestinfo.getQueryString();
 		}

 		// A body that starts with "<" after trimming is read as an Atom entry, anything else as
 		// JSON. Either way the values land in "_postdata", which the insert and update builders
 		// read.
 		if (!TextUtil.isEmpty(context.getInput("odata:postdata")))
 		{
 			ScriptItem temp=session.getOrCreateInternal("_postdata");
 			String postData = context.getInput("odata:postdata");
 			if (postData.trim().startsWith("<")) {
 				parseEntry(temp, postData);
 			}
 			else {
 				new JsonFeedParser().parseFeed(temp, postData);
 			}
 		}
		
		// "" and "/" both mean the service root, so the entity list is served.
		if (path == null || path.length() <= 0 || path.equals("/")) {
			//Get the list of all the entities the engine supports
			//and display them.
			loadEntities(context);


			serveEntityList(isJSON);
		}
		else {

			String entityName = parseEntityName(path);
			String aLowerPath = path.toLowerCase();
			// "$metadata" matches anywhere in the path. Alone it covers every entity; for
			// "Customers/$metadata" only Customers.rsd is described. No query is built on this
			// branch.
			if (aLowerPath.indexOf("$metadata") > -1) {
				if (entityName.equals("$metadata")) {
					loadEntities(context);
				}
				else {
					entityFiles.put(entityName, entityName + ".rsd");
				}
				writeMetadata();
				return;
			}
			useAliases = TextUtil.parseBoolean(context.getInput("usealiases"), false);
			
			String requestedName=entityName;
			entityName=requestedName;
			// The entity file is the first path segment plus ".rsd": "Customers('John')" gives
			// "Customers.rsd", checked through mapPath.
			String file=requestedName+".rsd";

			odataOptions.assign("odata:title", entityName);

			RSBItem item=context.createItem();
			if (TextUtil.fileExists(context.mapPath(file))) {
				entityFiles.put(requestedName, file);

				//get the information of this entity;
				item.setAttr("name", file);
				SchemaCollector collector = new SchemaCollector();
				// rsbGetInfo fills the collector with the script's title and its column list.
				context.call("rsbGetInfo", item, collector, context.createItem());
				String tableName = collector.title;
				// When the script's title differs and aliases are off, the title becomes the SQL
				// table name and the map entry is re-keyed so executeEntity still finds it.
				// Example: request "Customers", title "tblCustomers" gives {tblCustomers:
				// Customers.rsd}.
				if (!TextUtil.isEmpty(tableName) && !entityName.equals(tableName) && !useAliases)	{
					entityName = tableName;
					entityFiles.put(entityName, entityFiles.get(requestedName));
					entityFiles.remove(requestedName);
				}
				// A path ending in "/$count" writes only the row count as the response body,
				// before any column metadata is loaded.
				if (path.toLowerCase().endsWith("/$count")) {
					countRows(entityName, null, metaitem, true);
					return;
				}

				ColumnInfo col; 
				String idName = "";
				// Every column goes into columnAliases. When several columns are marked as keys,
				// the last one wins; with none, idName stays "". The isKey check ignores case.
				for (int i = 0; i < collector.items.size(); i++) {
					col = (ColumnInfo)collector.items.elementAt(i);
					columnAliases.put(col.name.toLowerCase() ,col.alias.toLowerCase());
					if(col.isKey.toLowerCase().equals("true")) {
						if (useAliases && !TextUtil.isEmpty(col.alias)) {
							odataOptions.assign("odata:key",col.alias);
							idName = col.alias;
						}
						else {
							odataOptions.assign("odata:key",col.name);
							idName = col.name;
						}
					}
				}
				metaitem.assign("connection",context.getInput("connection"));
				metaitem.assign("table",entityName);
				
				// The method is read from the meta value data:httpmethod; a missing value becomes
				// "" and falls through to the unsupported-method error.
				String method=odataOptions.getValue("data:httpmethod");
				
				
				
				
				method = method == null ? "" : method.toLowerCase();
				if (method.equals("get")) {
					buildSelectQuery(entityName, metaitem, idName, path);
				}
				else if (method.equals("post")) {
					buildInsertQuery(entityName, metaitem);
				}
				else if (method.equals("put") || method.equals("merge")) {
					buildUpdateQuery(entityName, metaitem, idName, parseKeyValue(path, idName));
				}
				else if (method.equals("delete")) {
					buildDeleteQuery(entityName, metaitem, idName, parseKeyValue(path, idName));
				}
				else if (method.equals("cache")) {
					buildSelectQuery(entityName, metaitem, idName, path);
				}
				else {
					throw new RSBException("dataservices","This http method is not supported or allowed.");
				}
			}
			else {
				throw new RSBException("Entity was not defined.", "The entity to be executed is not defined.");
			}
		}
	}

	/**
	 * Takes either explicit operation#/name# pairs, whose counts must match, or every script found
	 * in the model's directory. Explicit pairs are added to the existing map; a directory listing
	 * replaces it with the collector's map.
	 */
	private void loadEntities(RSBContext context) {
		RsdFileCollector collector;
		int operationCount = context.getInputCount("operation");
		int nameCount = context.getInputCount("name");
		if (operationCount != 0) {
			if (operationCount != nameCount)
				throw new RSBException("rsb:dataservice","If you choose to select operations to be modelled as tables, you must also provide names for them.");
				
			for (int i=0;i<operationCount;i++){
				entityFiles.put(context.getInput("name",i),context.getInput("operation",i));
			}
		}
		else {
			collector = new RsdFileCollector();
			RSBItem dir = context.createItem();
			dir.setAttr("path", PathUtil.getDirectory(modelPath));
			context.call("fileListDir", dir, collector, context.createItem(), context.createItem());
			entityFiles = collector.filesByName;
		}
	}
	   
	/**
	 * An Atom entry as the service writes it: each property (d:name in m:properties) is a value.
	 */
	private void parseEntry(ScriptItem aBag, String aEntry) {
		// Namespace-aware parsing with the "*" wildcard selects every element in the data-services
		// namespace. Each element's local name and text become one value, so <d:Name>Ann</d:Name>
		// adds Name=Ann. Any parse failure is replaced by a generic feed error that drops the
		// cause.
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			NodeList props = f.newDocumentBuilder().parse(new InputSource(new StringReader(aEntry))).getElementsByTagNameNS("http://schemas.microsoft.com/ado/2007/08/dataservices", "*");
			for (int i = 0; i < props.getLength(); i++) {
				aBag.addValue(props.item(i).getLocalName(), props.item(i).getTextContent());
			}
		} catch (Exception ex) {
			throw new RSBException("rsb:feed_parser", "BelvoMex feed parser could not parse an item in the feed.");
		}
	}

	/**
	 * Returns the first path segment without its key predicate, URL-decoded:
	 * "Customers('John')/Orders" gives "Customers". A "(" with no ")" leaves the segment whole.
	 */
	private String parseEntityName(String path) {
		String[] split;
		split = TextUtil.split2(path, true, "/");
		if (split.length > 0) {
			path = split[0];
		}
		int start = path.indexOf('(');
		int end = path.indexOf(')');
		if (start >= 0 && end >= 0) {
			path = path.substring(0,start);
		}
		return URLDecoder.decode(path, StandardCharsets.UTF_8);
	}
	
	/**
	 * Wraps the trimmed name in brackets unless it starts or ends with one: "Orders" becomes
	 * "[Orders]", and "[Orders]" is returned as is.
	 */
	private String quoteIdentifier(String aIdentifier) {
		String lLocal = aIdentifier.trim();
		if (!lLocal.startsWith("[") && !lLocal.endsWith("]")) {
			lLocal = "[" + lLocal + "]";
		}
		return lLocal;
	}

	/**
	 * Extracts the key from the first segment's parentheses. For "Customers('John')" the text
	 * inside is "'John'", which becomes John. For "Orders(OrderID='7')" with key OrderID, the
	 * case-insensitive "OrderID=" prefix is dropped, giving 7. With no parentheses, end is -1, so
	 * "" is returned.
	 */
	private String parseKeyValue(String aPath, String aKeyName) {
		String[] split;
		split = TextUtil.split2(aPath, true, "/");
		if (split.length > 0) {
			aPath = split[0];
		}
		int start = aPath.indexOf('(') + 1;
		int end = aPath.lastIndexOf(')');
		if (start < 0 || end < 0 || end <= start) {
			return "";
		}
		aPath = aPath.substring(start, end);
		// Strip an optional "key=" prefix.
		int i = aPath.indexOf("=");
		if ((i > 0) && (aPath.substring(0, i).trim().equalsIgnoreCase(aKeyName))) {
			aPath = aPath.substring(i + 1);
		}
		// Only values longer than two characters lose their quotes, so "''" is returned unchanged.
		if (aPath.length() > 2) {
			// Strip off quotes.
			if ((aPath.startsWith("'") && aPath.endsWith("'"))
			|| (aPath.startsWith("\"") && aPath.endsWith("\""))) {
				aPath = aPath.substring(1, aPath.length() - 1);
			}
		}		
		return aPath.trim();
	}
	
	/**
	 * Writes the metadata of all the entities to the response.
	 */
	private void writeMetadata(){

		// The metadata format is set before any item is pushed. Entities are then emitted in
		// Hashtable order, not in insertion order.
		session.getState().format="dsmetadata";

		Enumeration k=entityFiles.keys();

		while (k.hasMoreElements()){
			String entityname=(String)k.nextElement();
			String file=(String)entityFiles.get(entityname);

			RSBItem item=context.createItem();
			item.setAttr("name", file);

			SchemaCollector schema=new SchemaCollector();
			context.call("rsbGetInfo", item, schema, context.createItem());
			
			context.getMetaItem().setAttr("odata:container", databaseName);
			
			// The "#" outputs repeat once per column inside this entity's item; a column's alias
			// is preferred over its name. pushItem closes one item per entity.
			context.setOutput("odata:table",entityname);
			ColumnInfo col;
			for (int i=0;i<schema.items.size();i++){
				col=(ColumnInfo)schema.items.elementAt(i);
				context.setOutput("odata:cname#", TextUtil.isEmpty(col.alias) ? col.name : col.alias);
				context.setOutput("odata:cdescription#",col.description);
				context.setOutput("odata:cdatatype#", col.dataType);
				context.setOutput("odata:iskey#",col.isKey);
			}
			context.pushItem();
		}

	}


	/**
	 * Runs without a callback, so the script's rows go to the response writer.
	 */
	private void runEntity(String aTableName) {
		executeEntity(aTableName, null);
	}

	/**
	 * Only .rsb and .rsd files are resolved against the session; other entries, such as operation
	 * names given in operation#, are passed unchanged. Unknown names fail.
	 */
	private void executeEntity(String aTableName, RSBCallback aCallback) {

		if (entityFiles.containsKey(aTableName)) {
			String file = (String) entityFiles.get(aTableName);
			if (file.endsWith(".rsb") || file.endsWith(".rsd")) {
				file = PathUtil.resolvePath(session, file);
			}
			session.execute(file, null, aCallback == null ? null : new CallbackOperation(aCallback), null, odataOptions);
		}
		else {
			throw new RSBException("Entity was not defined.", "The entity to be executed is not defined.");
		}
	}

	private String countRows(String aTableName, String aCondition, ScriptItem aOdataOptions, boolean aDisplayResult) {
		String countSql="SELECT COUNT(*) AS [RowCount] FROM " + quoteIdentifier(aTableName);
		if (!TextUtil.isEmpty(aCondition)) {
			countSql = countSql + " WHERE " + aCondition;
		}
		aOdataOptions.assign("select", "COUNT(*) AS [RowCount]");
		aOdataOptions.assign("query", countSql);
		aOdataOptions.assign("buildquery", "false");
		aOdataOptions.assign("connection", context.getInput("connection"));
		RowCountCallback callback = new RowCountCallback();
		executeEntity(aTableName, callback);
		aOdataOptions.assign("select", odataOptions.getValueOf("odata:select", true));
		aOdataOptions.assign("buildquery", null);
		String ret = callback.rowCount;
		if(aDisplayResult) {
			// The "null" format keeps the normal writer from producing output, so only the UTF-8
			// count text reaches the response; write failures are rewrapped.
			session.getState().format="null";
			try {
				if (session.getOutput() != null && !TextUtil.isEmpty(ret)) {
					session.getOutput().write(TextUtil.utf8Bytes(ret));
					session.getOutput().flush();
				}
			} catch(Exception ex) {
				throw new RSBException("rsb:dataservices","Failed to write to the response because of the following error: " + ConnectionException.getErrorMessage(ex));
			}
		}
		return ret;
	}

	private void buildSelectQuery(String aTableName, ScriptItem aOdataOptions, String aIdName, String aPath) {
		StringBuffer result=new StringBuffer();
		StringBuffer where=new StringBuffer();
		result.append("SELECT ");

		// $select comes from the query option, falling back to the odata:select input.
		String select=odataOptions.getValueOf("odata:select", true);
		if (select==null || select.length()==0) {
			select=context.getInput("odata:select");
		}
		aOdataOptions.assign("select", select);
		if (select!=null && select.length() > 0 && !select.trim().equals("*")) {
			int i=0;
			// Validation pass. State 1 expects a name or quoted literal; state 0 expects a comma.
			// "Name, 'x'" passes, "Name Age" fails at A, and "Name,,Age" fails at the second
			// comma.
			int state=1;
			// Validate the column list: names or quoted literals separated by commas.
			while (i < select.length()) {
				char c=select.charAt(i);
				// Inside a literal a doubled quote is an escape. i stops on the closing quote; an
				// unterminated literal raises an error.
				if(c == '\'' && state==1) {
					int j = i + 1;
					while (j < select.length()) {
						char c2=select.charAt(j);
						if (c2 == '\'') {
							char c3=' ';
							if (j < select.length()-1) {
								c3=select.charAt(j+1);
							}
							if (c3 == '\'') {
								j=j+2;
								continue;
							}
							else {
								i=j;
								break;
							}
						}
						else {
							if (j==select.length()-1) {
								throw new RSBException("rsb:dataservices","Unbalanced quotes at the index " + i);
							}
							j++;
						}
					}
					state=0;
				}
				else if((c != ' ' && c != ',') && state==1){
					int j = i;					
					while (j < select.length()) {
						char c2=select.charAt(j);
						if (c2 == ' ' || c2 == ',' || c2 == '\'') {
							break;
						}
						else {
							j++;
							i=j-1;
						}
					}
					state=0;
				}
				else if(c==',' && state==0) {
					state=1;
				}
				else if(c!=' '){
					throw new RSBException("rsb:dataservices", "Syntax error '" + c + "' at position " + i + ".");
				}
				i++;
			}

			boolean hasKey=false;

			// Quoted literals skip the column check. With aliases off, an alias is emitted as
			// "column AS alias": with {cust_name: name}, $select=name gives "cust_name AS name".
			String[] cols=TextUtil.split2(select.toLowerCase(),true,",");
			for (i=0;i<cols.length;i++){
				if (cols[i].indexOf('\'') < 0 && !isKnownColumn(cols[i])) {
					throw new RSBException("rsb:dataservices", "Unknown column in $select: " + cols[i]);
				}
				if (i!=0){
					result.append(",");
				}

				if (!useAliases && columnAliases.containsValue(cols[i].toLowerCase())){
					Enumeration k=columnAliases.keys();
					while (k.hasMoreElements()){
						String k_=(String)k.nextElement();
						String value_=(String)columnAliases.get(k_);
						if (cols[i].toLowerCase().equals(value_)){
							result.append(k_ + " AS " +value_);
							break;
						}
					}
				}
				else {
					result.append(cols[i]);
				}
				if (cols[i].equals(aIdName.toLowerCase())) {
					hasKey=true;
				}
			}
			// The key column is appended when it was not selected: $select=name with key id gives
			// "SELECT name,id", so every row carries its key.
			if (!hasKey) {
				result.append(",").append(aIdName);
			}
		}
		else{
			// Select-all lists every column, in aliased form or plain, in Hashtable order.
			odataOptions.removeAttribute("odata:select");
			Enumeration k=columnAliases.keys();
			while (k.hasMoreElements()){
				String k_ = (String)k.nextElement();
				String value_ = (String)columnAliases.get(k_);
				if(!TextUtil.isEmpty(value_)) {
					if (useAliases) {
						result.append(value_);
					}
					else {
						result.append(k_ + " AS " +value_);
					}
				}
				else {
					result.append(k_);
				}
				if (k.hasMoreElements())
					result.append(",");
			}
		}
		
		result.append(" FROM " + quoteIdentifier(aTableName));
		String id = parseKeyValue(aPath, aIdName);
		// A key in the path makes this a single-entity query with an @id parameter. In this branch
		// $filter, $orderby, $top and $skip are not applied.
		if (id.length() >  0) {
			// One entity: the OData writer writes a single entry.
			PathUtil.setFlag("FormatAsEntry", session.getState());
			aOdataOptions.assign("filter", "id eq '" + id + "'");
			aOdataOptions.assign("param:id",id);				
			result.append(" WHERE " + aIdName + "=" + sqlVariable("id"));
		}
		else {
		
			String filter=odataOptions.getValueOf("odata:filter", true);
			String top;
			String skip;
			
			// Lexing pass. It yields "(", ")", ",", quoted literals with their quotes and doubled
			// quotes kept, and runs of other non-space characters. "Price gt 5 and Name eq
			// 'O''Neil'" gives Price, gt, 5, and, Name, eq, 'O''Neil'.
			if (filter==null || filter.length() == 0) {
				filter=context.getInput("odata:filter");
			}
			aOdataOptions.assign("filter", filter);
			if (filter!=null && filter.length() > 0) {
				int i=0;
				char c;
				int state=1;
				Vector tokens = new Vector();
				
				//Look for basic tokenizable tokens
				while (i < filter.length()) {
					c = filter.charAt(i);
					if(c == '(') {
						tokens.add("(");
					}
					else if(c == ')') {
						tokens.add(")");
					}
					else if(c == ',') {
						tokens.add(",");
					}
					else if (c == '\'') {
						int j = i + 1;
						StringBuffer literal = new StringBuffer();
						literal.append(c);
						while (j < filter.length()) {
							c = filter.charAt(j);
							literal.append(c);
							if (c == '\'') {
								c = ' ';
								if (j < filter.length()-1) {
									c = filter.charAt(j+1);
								}
								if (c == '\'') {
									literal.append(c);
									j++;
								}
								else {
									i=j;
									tokens.add(literal.toString());
									break;
								}
							}
							else {
								if (j==filter.length()-1) {
									throw new RSBException("rsb:dataservices","Unbalanced quotes at the index " + i);
								}
							}
							j++;
						}
						
					}
					else if (c != ' ') {
						// A word ends before a space, parenthesis, comma or quote. i steps back so
						// that character is handled on the next iteration; a word at the end of
						// input is added directly.
						int j = i;
						StringBuffer literal = new StringBuffer();
						while (j < filter.length()) {
							c = filter.charAt(j);
							if (c == ' ' || c == '(' || c == ')' || c == ',' || c == '\'') {
								tokens.add(literal.toString());
								i=j-1;
								break;
							}
							literal.append(c);
							if (j == filter.length()-1) {
								tokens.add(literal.toString());
								i=j;
								break;
							}
							j++;
						}
					}
					i++;
				}
				
				//Now tokenize those bits that need to be tokenized
				String token;
				// Parsing pass. state_op expects a column or function name, state_in_oper expects
				// an operator, and state_in_expr expects a value or function call. Trace of
				// "(Price gt 5) and Name eq 'O''Neil'": the result is "(Price > @p0) AND Name =
				// @p1", with p0="5" and p1="O'Neil".
				i=0;
				int paramcount=0;
				state=1;
			    int state_in_oper = 0;
				int state_op = 1;
				int state_in_expr = 2;
			    String test;
				
		        while (i < tokens.size()) {
					token = (String)tokens.get(i);
					// Punctuation is copied verbatim. "(" or "," after an operand starts argument
					// values; otherwise it expects a column. ")" always expects an operator next.
					if (token.equals("(") || token.equals(")") || token.equals(",")) {
						token = (String)tokens.get(i);
						where.append(token);
						if (token.equals("(") || token.equals(",")) {
							if (state==state_in_oper) {
								state=state_in_expr;
							}
							else {
								state=state_op;
							}
						}
						else if (token.equals(")")) {
							state=state_in_oper;
						}
					}
				    else {
						if (state == state_in_oper)
						{
							String oper = token.toLowerCase();
							if (oper.equals("eq"))
							{
								where.append(" = ");
								state=state_in_expr;
							}
							else if (oper.equals("ne"))
							{
								where.append(" <> ");
								state=state_in_expr;
							}
							else if(oper.equals("gt"))
							{
								where.append(" > ");
								state=state_in_expr;
							}
							else if(oper.equals("ge"))
							{
								where.append(" >= ");
								state=state_in_expr;
							}
							else if(oper.equals("lt"))
							{
								where.append(" < ");
								state=state_in_expr;
							}
							else if(oper.equals("le"))
							{
								where.append(" <= ");
								state=state_in_expr;
							}
							else if(oper.equals("and"))
							{
								where.append(" AND ");
								state=state_op;
							}
							else if(oper.equals("or"))
							{
								where.append(" OR ");					
								state=state_op;
							}
							else
							{
								throw new RSBException("rsb:dataservices","Unsupported operator: " + token);
							}
						}
						else if (state == state_op) {
							String next = "";
							if (i < tokens.size() - 1) {
								next = (String)tokens.get(i + 1);
							}
							// A word followed by "(" only needs identifier characters, because it
							// is a function name; any other word must be a known column or alias.
							if (next.equals("(") ? !isIdentifier(token) : !isKnownColumn(token)) {
								throw new RSBException("rsb:dataservices","Unknown column or function in $filter: " + token);
							}
							if (!useAliases && columnAliases.containsValue(token.toLowerCase())) {
								Enumeration k=columnAliases.keys();
								while (k.hasMoreElements()){
									String k_=(String)k.nextElement();
									String value_=(String)columnAliases.get(k_);
									if (token.toLowerCase().equals(value_)){
										where.append(k_);
										break;
									}
								}
							}
							else {
								where.append(token);
							}
							state=state_in_oper;
						}
				        else if (state==state_in_expr) {
				            test = "";
				            if (i < tokens.size() - 1) {
				            	test = (String)tokens.get(i + 1);
				            }
							// An unquoted word before "(" is emitted as a function name. Every
							// other value becomes the next @p parameter, with its quotes removed
							// and '' unescaped; numbering starts at 0 in order of appearance.
							if (!token.startsWith("'") && !token.endsWith("'") && test.equals("(")) {
							    if (!isIdentifier(token)) {
							        throw new RSBException("rsb:dataservices","Unknown function in $filter: " + token);
							    }
							    where.append(token);
				                
							} else {
				                if (token.startsWith("'") && token.endsWith("'")) {
									 token = token.substring(1, token.length()-1);
									 token = token.replace("''", "'");
				                }
								where.append(paramName(paramcount));
								aOdataOptions.assign("param:p" + paramcount, token);
								paramcount++;
							}
							state=state_in_oper;
						}
								
						
					}
					i++;
				} //end tokenizing
				

				result.append(" WHERE " + where.toString());
			}

			// "allpages" counts rows using the same WHERE text and stores the result as
			// odata:count. "none" does nothing, and any other value is rejected.
			String opt = odataOptions.getValueOf("odata:inlinecount", true);
			aOdataOptions.assign("inlinecount",opt);
			if (opt != null) {
				if (opt.equals("allpages")) {
					odataOptions.assign("odata:count", countRows(aTableName, where.toString(), aOdataOptions, false));
				}
				else if (!opt.equals("none")) {
					throw new RSBException("rsb:dataservices","Unknown $inlinecount option, only \"allpages\" and \"none\" are supported");
				}
			}

			// Each comma-separated item is a column followed by optional asc or desc. "name desc,
			// id" gives "cust_name desc,id" when name aliases cust_name. With aliases on and no
			// $orderby, the key column is used.
			String orderby = odataOptions.getValueOf("odata:orderby", true);
			if(TextUtil.isEmpty(orderby) && useAliases)	{
				orderby = aIdName;
			}
			aOdataOptions.assign("orderby",orderby);
			if (!TextUtil.isEmpty(orderby)) {
				String[] vitems = TextUtil.split2(orderby, true, ",");
				StringBuffer order = new StringBuffer();
				for (int m = 0; m < vitems.length; m++) {
					String[] vorderby = TextUtil.split2(vitems[m].trim(), true, " ");
					String colname = vorderby[0].trim();
					if (!isKnownColumn(colname)) {
						throw new RSBException("rsb:dataservices","Unknown column in $orderby: " + colname);
					}
					if (!useAliases && columnAliases.containsValue(colname.toLowerCase())) {
						Enumeration k=columnAliases.keys();
						while (k.hasMoreElements()){
							String k_=(String)k.nextElement();
							String value_=(String)columnAliases.get(k_);
							if (colname.toLowerCase().equals(value_)){
								colname = k_;
								break;
							}
						}
					}
					if (order.length() > 0) {
						order.append(",");
					}
					order.append(colname);
					for(int n=1;n<vorderby.length;n++){
						String dir = vorderby[n].trim();
						if (dir.length() == 0) {
							continue;
						}
						if (!dir.equalsIgnoreCase("asc") && !dir.equalsIgnoreCase("desc")) {
							throw new RSBException("rsb:dataservices","Unknown $orderby direction: " + dir);
						}
						order.append(" ").append(dir);
					}
				}
				result.append(" ORDER BY " + order.toString());
			}

			// Limits use the "LIMIT offset, count" form: $top=10 and $skip=20 give " LIMIT 20,
			// 10". Integer.parseInt throws NumberFormatException on non-numeric text.
			top=odataOptions.getValueOf("odata:top", true);
			if (top==null || top.length()==0){
				top=context.getInput("odata:top");
			}
			aOdataOptions.assign("top",top);
			skip=odataOptions.getValueOf("odata:skip", true);
			if (skip==null || skip.length()==0) {
				skip=context.getInput("odata:skip");
			}
			aOdataOptions.assign("skip",skip);
			int limit=0;
			int offset=0;
			if (top!=null && top.length() > 0) {
				limit=Integer.parseInt(top);
				if (skip!=null && skip.length()>0) {
					offset=Integer.parseInt(skip);
					result.append(" LIMIT "+offset+", "+ limit);
				}
				else {
					result.append(" LIMIT "+limit);
				}
			}
			else {
				// With only $skip, the total row count supplies the limit: 100 rows and skip 30
				// give " LIMIT 30, 70". An empty count adds no LIMIT.
				if (skip!=null && skip.length()>0) {
					top = countRows(aTableName, null, aOdataOptions, false);
					if (!TextUtil.isEmpty(top)) {
						offset=Integer.parseInt(skip);
						limit=Integer.parseInt(top);
						limit=limit-offset;
						result.append(" LIMIT "+offset+", "+ limit);
					}
				}
			}
		}

		aOdataOptions.assign("cacheoptions",context.getInput("cacheoptions"));
		// The query is stored last, after every parameter, then the entity is run.
		aOdataOptions.assign("query",result.toString());
		runEntity(aTableName);
	}

	private void buildInsertQuery(String aTableName, ScriptItem aOdataOptions) {
		ScriptItem postdata = session.getItem("_postdata");
		StringBuffer columns = new StringBuffer();
		StringBuffer values = new StringBuffer();
		Vector names = postdata.findAllValues("*");
		for(int i=0;i<names.size();i++) {
			String aLower = ((String)names.get(i)).toLowerCase();
			if(aLower.indexOf("atom:")<0 && aLower.indexOf("@")<0) {
				if (columns.length() > 0) {
					columns.append(",");
				}
				String colname = (String)names.get(i);
				if (!isKnownColumn(colname)) {
					throw new RSBException("rsb:dataservices", "Unknown column in the posted data: " + colname);
				}
				if (!useAliases && columnAliases.containsValue(colname.toLowerCase())) {
					Enumeration k=columnAliases.keys();
					while (k.hasMoreElements()) {
						String k_=(String)k.nextElement();
						String value_=(String)columnAliases.get(k_);
						if (colname.toLowerCase().equals(value_)){
							columns.append(k_);
							break;
						}
					}
				}
				else {
					columns.append(colname);
				}
				if (values.length()>0) {
					values.append(",");
				}
				
				values.append(paramName(i));
				String value = postdata.getValue((String)names.get(i));
				aOdataOptions.assign("param:p"+i, value);
			}
		}
		aOdataOptions.assign("query", "INSERT INTO " + quoteIdentifier(aTableName) + " (" + columns.toString() + ") VALUES (" + values.toString() + ")");
		runEntity(aTableName);
	}

	private void buildUpdateQuery(String aTableName, ScriptItem aOdataOptions, String aIdName, String aId) {
		ScriptItem postdata = session.getItem("_postdata");
		StringBuffer columns = new StringBuffer();
		Vector names = postdata.findAllValues("*");
		for(int i=0;i<names.size();i++) {
			String aLower = ((String)names.get(i)).toLowerCase();
			if(aLower.indexOf("atom:")<0 && aLower.indexOf("@")<0 && !aLower.equals(aIdName.toLowerCase())) {
				if (columns.length()>0) {
					columns.append(",");
				}
				
				String colname = (String)names.get(i);
				if (!isKnownColumn(colname)) {
					throw new RSBException("rsb:dataservices", "Unknown column in the posted data: " + colname);
				}
				if (!useAliases && columnAliases.containsValue(colname.toLowerCase())) {
					Enumeration k=columnAliases.keys();
					while (k.hasMoreElements()){
						String k_=(String)k.nextElement();
						String value_=(String)columnAliases.get(k_);
						if (colname.toLowerCase().equals(value_)){
							columns.append(k_ + "=" + paramName(i));
							break;
						}
					}
				}
				else {
					columns.append(colname + "=" + paramName(i));
				}
				String value = postdata.getValue((String)names.get(i));
				aOdataOptions.assign("param:p"+i, value);
			}
		}
		aOdataOptions.assign("param:id", aId);
		aOdataOptions.assign("query", "UPDATE " + quoteIdentifier(aTableName) +  " SET " + columns.toString() + " WHERE " + aIdName + "=" + sqlVariable("id"));
		runEntity(aTableName);
	}


	private void buildDeleteQuery(String aTableName, ScriptItem aOdataOptions, String aIdName, String aId) {
		aOdataOptions.assign("param:id", aId);
		aOdataOptions.assign("query", "DELETE FROM " + quoteIdentifier(aTableName) + " WHERE " + aIdName + "=" + sqlVariable("id"));
		runEntity(aTableName);
	}

	private void serveEntityList(boolean isJson){

		// In rss format each entity's feed is described from its resolved script. Otherwise one
		// name/file item is pushed per entity in the JSON or default list format, and push errors
		// are rewrapped under this operation's code.
		if (session.getState().format!=null && session.getState().format.equals("rss")){
			Enumeration k=entityFiles.keys();

			while (k.hasMoreElements()){
				String entityname=(String)k.nextElement();
				String file=(String)entityFiles.get(entityname);
				PathUtil.describeFeed(PathUtil.resolvePath(session, file), context, true);

			}
		}
		else{

			session.getState().format= isJson ? "dsdefault_json" : "dsdefault";

			Enumeration k=entityFiles.keys();
			while (k.hasMoreElements()){
				String entityname=(String)k.nextElement();
				String file=(String)entityFiles.get(entityname);
				try
				{
					context.pushItem(entityname, file);
				}
				catch (RSBException e)
				{
					throw new RSBException("rsb:dataservices", e.getMessage());
				}
			}

		}

	}

	/**
	 * Trimmed and case-insensitive; a name matches as either a column or an alias. An empty name
	 * never matches, so the empty-string values stored for unaliased columns are never accepted.
	 */
	private boolean isKnownColumn(String aName) {
		String lName = aName.trim().toLowerCase();
		if (lName.length() == 0) {
			return false;
		}
		return columnAliases.containsKey(lName) || columnAliases.containsValue(lName);
	}

	/**
	 * Accepts only letters, digits and underscores (Unicode letters included): "substringof"
	 * passes and "to-lower" fails.
	 */
	private static boolean isIdentifier(String aName) {
		if (aName == null || aName.length() == 0) {
			return false;
		}
		for (int i = 0; i < aName.length(); i++) {
			char c = aName.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_') {
				return false;
			}
		}
		return true;
	}

	private static final String paramName(int aIndex) {		
		return "@p" + aIndex;
	}
	
	private static final String sqlVariable(String aName) {		
		return "@" + aName;
	}

}

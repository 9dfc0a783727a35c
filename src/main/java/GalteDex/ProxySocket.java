/*
 * Wraps a TCP channel with optional proxy negotiation and optional TLS, and reports connection
 * events to a listener. The proxy can be HTTP CONNECT, NTLM or Negotiate over CONNECT, SOCKS4,
 * SOCKS4a, or SOCKS5 including BIND. connect puts connState at 1 and starts the channel, and the
 * channel's onDisconnect callback, given no exception, either completes at once or sends the first
 * proxy request chosen by firewall type. onData then passes each proxy reply to the matching
 * handler until onConnectComplete runs, and onProxyHandshakeComplete may start TLS before
 * onConnected moves connState to 2, after which incoming data goes to fireData. Callbacks raised
 * on a thread other than currentThread are posted to eventQueue and replayed on that thread, and
 * the shared lock guards state used by both.
 */
package GalteDex;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

public class ProxySocket extends SessionRecorder implements DataEmitter {
    /**
     * Connection state: 0 idle, 1 connecting (set by connectOrClose), 2 connected (set by
     * onConnected with no error), 3 closing; the host, port and firewall setters accept changes
     * only in state 0 or 3.
     */
    private int connState = 0;
    /**
     * Position within the SOCKS5 or NTLM/Negotiate handshake; the reply handlers switch on it, and
     * connectOrClose resets it to 0 on each connect.
     */
    private int proxyStep = 0;
    /**
     * 1 when connectOrClose waits for the state change itself, 2 when it returns at once;
     * handshake errors reset connState to 0 only in mode 1, which is what ends that wait.
     */
    private int blockingMode = 0;
    private boolean readEnabled = true;
    /**
     * Given to channel.setEol by applyStreamSettings, so it sets the line terminator used once the
     * proxy and TLS steps are finished.
     */
    private byte[] initialBuffer = EMPTY_BYTES;
    private int maxLineLength = 2048;
    private boolean singleLineMode = false;
    private int remotePort = 0;
    private String remoteHost = "";
    protected int localPort = 0;
    protected String localHost = "";
    private String pendingHost = "";
    protected SocketConnection channel = null;
    protected String domain = "";
    /**
     * Created on first use by ntlmAuthenticate and kept, so the answer to the proxy's challenge
     * continues the same exchange as the first token.
     */
    private NtlmAuthenticator ntlmSession = null;
    protected boolean useSystemSspi = false;
    private String kerberosSpn = "";
    protected FirewallSettings firewall = new FirewallSettings();
    /**
     * Extra bytes sent right after the HTTP or NTLM CONNECT request lines; copied on set, and only
     * changeable while idle or closing.
     */
    private byte[] firewallData = EMPTY_BYTES;
    /**
     * Collects partial reads until a line end arrives; it serves both the proxy reply handlers and
     * awaitResponseLine.
     */
    private DataBuffer responseBuffer = new DataBuffer();
    /**
     * For the plain HTTP proxy it gathers the status line; for NTLM/Negotiate it gathers the
     * challenge token taken from Proxy-Authenticate headers.
     */
    private DataBuffer authBuffer = new DataBuffer();
    /**
     * Body length announced in a 401/407 reply and the bytes of that body counted so far; the
     * challenge answer is sent once bodyRead reaches contentLength.
     */
    private int contentLength = 0;
    private int bodyRead = 0;
    /**
     * Null while the HTTP proxy's status line is still being collected, then holds that line
     * without its trailing CR until the blank line ends the reply.
     */
    private byte[] firewallReply = EMPTY_BYTES;
    private boolean firewallListener = false;
    private EventQueue eventQueue = null;
    private boolean fireStatusOnMainThread = false;
    /**
     * A policy certificate whose bytes equal this single asterisk accepts any server data in
     * dispatchData.
     */
    private static final byte[] wildcardBytes = ByteStrings.toBytes("*");
    private OutputStream outputStream = null;
    protected boolean closeStreamAfterTransfer = true;
    private boolean autoStop = true;
    private boolean tunnelEstablished = false;
    private int retryCount = 0;
    private SslSession sslSession = null;
    public String sslProviderName = "*";
    private KeyStoreEntry securityPolicy = null;
    protected KeyStoreEntry clientCertificate = null;
    /**
     * 0 means no TLS; in mode 2, 1 marks a first completion still to come and 2 the point where
     * TLS starts; 3 is set when the handshake result has been handled, and startSsl waits for it.
     */
    protected int sslState = 0;
    /**
     * Copied into effectiveMode by updateEffectiveMode on each connect, where 0 becomes 1; the
     * constructor sets 0 when the target is a DataEmitter.
     */
    private int connectionMode = 3;
    protected int effectiveMode = 3;
    private boolean sslClientMode = true;
    private boolean useDefaultCredentials = false;
    private boolean reuseSslSession = false;
    private boolean acceptAnyServerCert = false;
    private DataEmitter listener = null;
    private EventSink pendingSink = null;
    /**
     * Set to null by awaitResponseLine to ask onData to capture the next complete line into it.
     */
    protected String responseLine = "";
    private ConnectionListener dataListener = null;
    protected boolean listenerOwner = false;
    /**
     * Indexed directly by the SOCKS5 reply code in byte 1; index 0 stays empty because 0 means
     * success.
     */
    private static final String[] socks5Errors = new String[]{"", "General SOCKS server failure.",
            "Connection not allowed by ruleset.", "Network unreachable.", "Host unreachable.",
            "Connection refused.", "TTL expired.", "Command not supported.", "Address type not supported."};
    /**
     * Indexed by the SOCKS4 reply code minus 90, so 91 maps to index 1; 90 itself means the
     * request was granted.
     */
    private static final String[] socks4Errors = new String[]{"", "Request rejected or failed.",
            "Request rejected because SOCKS server cannot connect to identd on the client.",
            "Request rejected because the client program and identd report different user-ids."};

    public ProxySocket(Object target, Object owner) {
        this(target, null, owner);
    }

    /**
     * configureListeners runs first because it decides listenerOwner, which in turn sets
     * connectionMode to 0. With an accepted socket the remote address and port are copied from it,
     * and the channel wraps that socket.
     */
    public ProxySocket(Object target, Socket socket, Object owner) {
        super(owner);
        configureListeners(target);
        if (listenerOwner) {
            connectionMode = 0;
        }
        eventQueue = new EventQueue(this);
        channel = new TcpConnection(this, this, socket, owner);
        if (socket != null) {
            remoteHost = Threads.remoteAddress(socket);
            remotePort = Threads.remotePort(socket);
        }
    }

    public void configureListeners(Object target) {
        // A target may implement both interfaces, and then it receives both status callbacks and
        // messages and data.
        if (target instanceof ConnectionListener) {
            dataListener = (ConnectionListener) target;
        }
        if (target instanceof DataEmitter) {
            listener = (DataEmitter) target;
        }
        listenerOwner = target instanceof DataEmitter;
    }

    @Override
    public void interruptIfNeeded(boolean skipFinish) {
        // Closes the connection before the superclass handles the interrupt; any failure while
        // closing is ignored so the superclass call still runs.
        if (skipFinish && !finished) {
            try {
                connectOrClose(false, false);
            } catch (Exception e) {
            }
        }
        super.interruptIfNeeded(skipFinish);
    }

    @Override
    protected String accessAttribute(AttributeRequest attr) {
        // Each named attribute is either queried, returning its value as text, or set, returning
        // an empty string; names not matched here go to the superclass.
        if (attr.named("Domain")) {
            if (attr.isQuery()) {
                return domain;
            }
            domain = attr.rawValue();
        } else if (attr.named("LocalHost")) {
            if (attr.isQuery()) {
                return getLocalHost();
            }
            setLocalHost(attr.stringValue());
        } else if (attr.named("LocalPort")) {
            if (attr.isQuery()) {
                return "" + getLocalPort();
            }
            setLocalPort(attr.intValue());
        } else if (attr.named("FirewallData")) {
            if (attr.isQuery()) {
                return ByteStrings.toText(getFirewallData());
            }
            setFirewallData(ByteStrings.toBytes(attr.rawValue()));
        } else if (attr.named("FirewallListener")) {
            if (attr.isQuery()) {
                return "" + isFirewallListener();
            }
            setFirewallListener(attr.booleanValue());
        } else if (attr.named("SingleLineMode")) {
            if (attr.isQuery()) {
                return "" + isSingleLineMode();
            }
            setSingleLineMode(attr.booleanValue());
        } else if (attr.named("TcpNoDelay")) {
            if (attr.isQuery()) {
                return "" + isTcpNoDelay();
            }
            setTcpNoDelay(attr.booleanValue());
        } else if (attr.named("InBufferSize")) {
            if (attr.isQuery()) {
                return "" + getInBufferSize();
            }
            setInBufferSize(attr.intValue());
        } else if (attr.named("OutBufferSize")) {
            if (attr.isQuery()) {
                return "" + getOutBufferSize();
            }
            setOutBufferSize(attr.intValue());
        } else if (attr.named("MaxLineLength")) {
            if (attr.isQuery()) {
                return "" + getMaxLineLength();
            }
            setMaxLineLength(attr.intValue());
        } else if (attr.named("UseHTTPPolicyFileMethod")) {
            if (attr.isQuery()) {
                return "" + isUseHttpPolicyFileMethod();
            }
            setUseHttpPolicyFileMethod(attr.booleanValue());
        } else if (attr.named("hf13FireConnectionStatusFromMainThread")) {
            if (attr.isQuery()) {
                return "" + fireStatusOnMainThread;
            }
            fireStatusOnMainThread = attr.booleanValue();
        } else if (attr.named("HF12FireFromMasterThread")) {
            if (attr.isQuery()) {
                return "" + isUseMasterThread();
            }
            setUseMasterThread(attr.booleanValue());
        } else if (attr.named("UseIPv6")) {
            if (attr.isQuery()) {
                return "" + isUseIPv6();
            }
            setUseIPv6(attr.booleanValue());
        } else if (attr.named("SSLProtocol")
                || attr.named("SSLContextProtocol")) {
            if (attr.isQuery()) {
                return getSslProtocol();
            }
            setSslProtocol(attr.rawValue());
        } else if (attr.named("SSLEnabledCipherSuites")) {
            if (attr.isQuery()) {
                return getSslCipherSuites();
            }
            setSslCipherSuites(attr.rawValue());
        } else if (attr.named("ReuseSSLSession")) {
            if (attr.isQuery()) {
                return "" + isReuseSslSession();
            }
            setReuseSslSession(attr.booleanValue());
        } else if (attr.named("SSLProvider")) {
            if (attr.isQuery()) {
                return "" + getSslProvider();
            }
            setSslProvider(attr.stringValue());
        } else if (attr.named("SSLCipherStrength")) {
            if (attr.isQuery()) {
                return "" + getSslCipherStrength();
            }
            setSslCipherStrength(attr.intValue());
        } else if (attr.named("SSLEnabledProtocols")) {
            if (attr.isQuery()) {
                return "" + getSslEnabledProtocols();
            }
            setSslEnabledProtocols(attr.intValue());
        } else if (attr.named("SSLSecurityFlags")) {
            if (attr.isQuery()) {
                return "" + getSslSecurityFlags();
            }
            setSslSecurityFlags(attr.intValue());
        } else if (attr.named("SSLClientMode")) {
            if (attr.isQuery()) {
                return "" + isSslClientMode();
            }
            setSslClientMode(attr.booleanValue());
        } else if (attr.named("UseDefaultCredentials")) {
            if (attr.isQuery()) {
                return "" + isUseDefaultCredentials();
            }
            setUseDefaultCredentials(attr.booleanValue());
        } else if (attr.named("AcceptAnyServerCert")) {
            if (attr.isQuery()) {
                return "" + isAcceptAnyServerCert();
            }
            setAcceptAnyServerCert(attr.booleanValue());
        } else if (attr.named("FirewallAutoDetect")) {
            // setFirewall(null) can leave firewall null, so each firewall attribute recreates
            // default settings before reading or writing it.
            if (firewall == null) {
                firewall = new FirewallSettings();
            }
            if (attr.isQuery()) {
                return "" + firewall.isAutoDetect();
            }
            firewall.setAutoDetect(attr.booleanValue());
        } else if (attr.named("FirewallType")) {
            if (firewall == null) {
                firewall = new FirewallSettings();
            }
            if (attr.isQuery()) {
                return "" + firewall.getType();
            }
            firewall.setType(attr.intValue());
        } else if (attr.named("FirewallHost")) {
            if (firewall == null) {
                firewall = new FirewallSettings();
            }
            if (attr.isQuery()) {
                return firewall.getHost();
            }
            firewall.setHost(attr.stringValue());
        } else if (attr.named("FirewallPort")) {
            if (firewall == null) {
                firewall = new FirewallSettings();
            }
            if (attr.isQuery()) {
                return "" + firewall.getPort();
            }
            firewall.setPort(attr.intValue());
        } else if (attr.named("FirewallUser")) {
            if (firewall == null) {
                firewall = new FirewallSettings();
            }
            if (attr.isQuery()) {
                return firewall.getUser();
            }
            firewall.setUser(attr.stringValue());
        } else if (attr.named("FirewallPassword")) {
            if (firewall == null) {
                firewall = new FirewallSettings();
            }
            if (attr.isQuery()) {
                return firewall.getPassword();
            }
            firewall.setPassword(attr.stringValue());
        } else if (attr.named("FirewallAuthorization")) {
            if (firewall == null) {
                firewall = new FirewallSettings();
            }
            if (attr.isQuery()) {
                return firewall.getAuthorization();
            }
            firewall.setAuthorization(attr.stringValue());
        } else if (attr.named("CloseStreamAfterTransfer")) {
            if (attr.isQuery()) {
                return "" + closeStreamAfterTransfer;
            }
            closeStreamAfterTransfer = attr.booleanValue();
        } else if (attr.named("UseSystemSSPI")) {
            if (attr.isQuery()) {
                return "" + useSystemSspi;
            }
            useSystemSspi = attr.booleanValue();
        } else if (attr.named("KerberosSPN")) {
            if (attr.isQuery()) {
                return kerberosSpn;
            }
            kerberosSpn = attr.stringValue();
        } else {
            return super.accessAttribute(attr);
        }
        return "";
    }

    public void setUseIPv6(boolean useIPv6) {
        channel.setUseIPv6(useIPv6);
    }

    public boolean isUseIPv6() {
        return channel.isUseIPv6();
    }

    @Override
    void popThread() {
        super.popThread();
        // Once no thread owns this object, events still waiting in the queue are replayed right
        // away.
        if (currentThread == null) {
            eventQueue.drain();
        }
    }

    @Override
    void waitFor(int timeout) {
        // The finally block makes the owning thread replay queued events and process platform
        // events even when the wait ends with an exception.
        try {
            super.waitFor(timeout);
        } finally {
            if (Threads.current() == currentThread) {
                eventQueue.drain();
                Platform.processEvents(this);
            }
        }
    }

    public boolean isCloseStreamAfterTransfer() {
        return closeStreamAfterTransfer;
    }

    public boolean isSingleLineMode() {
        return singleLineMode;
    }

    public void setSingleLineMode(boolean singleLineMode) {
        synchronized (lock) {
            this.singleLineMode = singleLineMode;
            // With autoStop set, turning on single-line mode also pauses reading so the caller
            // pulls lines one at a time.
            if (singleLineMode && autoStop) {
                setReadEnabled(false);
            }
            boolean connected = connState == 2;
            // Only a live connection is updated now; otherwise applyStreamSettings passes the flag
            // to the channel when the connection completes.
            if (connected) {
                channel.setSingleLineMode(singleLineMode);
            }
        }
    }

    public void setFirewallListener(boolean firewallListener) {
        synchronized (lock) {
            // Allowed only while idle (0) or closing (3); error 211 otherwise.
            if (connState != 0 && connState != 3) {
                throw new ConnectionException(211,
                        "Action impossible in control's present state.");
            }
            this.firewallListener = firewallListener;
        }
    }

    public boolean isFirewallListener() {
        return firewallListener;
    }

    public String getKerberosSpn() {
        return kerberosSpn;
    }

    public boolean isReuseSslSession() {
        return reuseSslSession;
    }

    public void setReuseSslSession(boolean reuseSession) {
        reuseSslSession = reuseSession;
    }

    public void setConnectionMode(int mode) {
        synchronized (lock) {
            // Rejected while connecting (1) or connected (2), since effectiveMode is fixed from
            // this value when the connect starts.
            if (connState == 1 || connState == 2) {
                throw new ConnectionException(212,
                        "Action impossible while connected.");
            }
            connectionMode = mode;
        }
    }

    public int getConnectionMode() {
        return connectionMode;
    }

    void updateEffectiveMode() {
        // Mode 0 is run as mode 1, so a listener-owned socket starts TLS as soon as the proxy step
        // is done; modes 2 and 3 pass through unchanged.
        effectiveMode = connectionMode == 0 ? 1 : connectionMode;
    }

    public boolean isSslClientMode() {
        return sslClientMode;
    }

    public void setSslClientMode(boolean flag) {
        sslClientMode = flag;
    }

    public boolean isUseDefaultCredentials() {
        return useDefaultCredentials;
    }

    public void setUseDefaultCredentials(boolean flag) {
        useDefaultCredentials = flag;
    }

    boolean isSslActive() {
        return sslState != 0 && sslSession != null && sslSession.sslSocket != null;
    }

    void closeConnectionSockets(boolean reconnecting, Socket connection) throws IOException {
        // The session's plain socket is preferred over the given connection, so the layer under
        // TLS is the one closed.
        SSLSocket ssl = sslSession != null ? sslSession.sslSocket : null;
        Socket plain = sslSession != null ? sslSession.plainSocket : null;
        plain = plain != null ? plain : connection;
        closeSockets(reconnecting, ssl, plain);
    }

    void closeSockets(boolean reconnecting, Socket ssl, Socket plain) throws IOException {
        // The TLS socket is closed even when reconnecting; the plain socket is kept open for a
        // reconnect and closed otherwise.
        if (ssl != null) {
            ssl.close();
        }
        if (plain != null && !reconnecting) {
            plain.close();
            if (sslSession != null && plain == sslSession.plainSocket) {
                sslSession.plainSocket = null;
            }
        }
    }

    void resetSslSocket() {
        // Drops TLS but keeps the TCP link: the channel goes back to the plain socket, and only
        // the TLS layer is closed because closeSockets is called with reconnecting set to true.
        if (!isSslActive()) {
            return;
        }
        Socket socket = channel.getSocket();
        // Reading is marked active while the socket is swapped, then cleared once the TLS layer is
        // closed.
        channel.setReading(true);
        channel.setSocket(sslSession.plainSocket);
        if (sslSession.isSecure(socket)) {
            try {
                closeSockets(true, socket, sslSession.plainSocket);
            } catch (IOException e) {
            }
        }
        channel.setReading(false);
        try {
            // A short read timeout of 100 ms on the plain socket; failure to set it is ignored.
            sslSession.plainSocket.setSoTimeout(100);
        } catch (Exception e) {
        }
        sslState = 0;
    }

    public void deliverData(byte[] data, String host, String source, String destination, boolean[] result) {
        synchronized (lock) {
            // Data is forwarded only while connecting or connected; otherwise it is dropped and
            // result stays unchanged.
            if (connState == 1 || connState == 2) {
                forwardData(data, host, source, destination, result);
            }
        }
    }

    public void reportStatus(String status) {
        synchronized (lock) {
            fireStatus(status);
        }
    }

    public void onSslResult(ConnectionException error, Object connection, Object socket) {
        synchronized (lock) {
            handleSslResult(error, connection, socket);
        }
    }

    protected boolean ensureSslProvider() {
        // Returns false when SSL is disabled, so callers skip TLS settings; otherwise creates the
        // session on first use and throws error 13001 when no provider is found.
        if (sslDisabled) {
            return false;
        }
        if (sslSession == null) {
            sslSession = SslProviders.create(this, lock);
            if (sslSession == null) {
                throw new ConnectionException(13001,
                        "Cannot find SSL security provider.");
            }
        }
        return true;
    }

    public void setSslCipherStrength(int strength) {
        if (ensureSslProvider()) {
            sslSession.setCipherStrength(strength);
        }
    }

    public int getSslCipherStrength() {
        return sslSession != null ? sslSession.getCipherStrength() : 0;
    }

    public void setSslProtocol(String protocol) {
        if (ensureSslProvider()) {
            sslSession.setProtocol(protocol);
        }
    }

    public String getSslProtocol() {
        return sslSession != null ? sslSession.getProtocol() : "";
    }

    public void setSslCipherSuites(String ciphers) {
        if (ensureSslProvider()) {
            sslSession.setCipherSuites(ciphers);
        }
    }

    public String getSslCipherSuites() {
        return sslSession != null ? sslSession.getCipherSuites() : "";
    }

    public void setSslEnabledProtocols(int enable) {
        if (ensureSslProvider()) {
            sslSession.setEnabledProtocols(enable);
        }
    }

    public int getSslEnabledProtocols() {
        return sslSession != null ? sslSession.getEnabledProtocols() : 0;
    }

    public void setSslSecurityFlags(int enable) {
    }

    public int getSslSecurityFlags() {
        return 0;
    }

    public KeyStoreEntry getSecurityPolicy() {
        return securityPolicy;
    }

    public void setSslProvider(String provider) {
        synchronized (lock) {
            // The sanitized name is kept for getSslProvider before a session exists; an empty name
            // does not create a session.
            sslProviderName = ByteStrings.sanitize(provider);
            if (provider.length() > 0 && ensureSslProvider()) {
                sslSession.setProvider(provider);
            }
        }
    }

    public String getSslProvider() {
        if (sslSession != null) {
            return sslSession.getProvider();
        }
        return sslProviderName;
    }

    public void setAcceptAnyServerCert(boolean flag) {
        acceptAnyServerCert = flag;
    }

    public boolean isAcceptAnyServerCert() {
        return acceptAnyServerCert;
    }

    String awaitResponseLine() {
        // Only valid when connected. Clearing responseLine makes onData capture the next complete
        // line, and enabling reading lets it arrive; onData turns reading off again once the line
        // is stored.
        if (connState != 2) {
            throw new ConnectionException(1117, "Action impossible while not connected.");
        }
        responseLine = null;
        responseBuffer.clear();
        responseBuffer.setLimit(options.getMaxResponseSize());
        setReadEnabled(true);
        // Loops on the remaining timeout until onData stores a line; if the link drops it throws
        // the recorded error, or error 32000 when none was recorded.
        while (responseLine == null) {
            if (!isConnected()) {
                throw lastError == null ? new ConnectionException(32000, "Connection closed.")
                        : lastError;
            }
            computeRemainingTimeout();
        }
        return responseLine;
    }

    public void setFirewall(FirewallSettings config) {
        synchronized (lock) {
            // Only while idle or closing; the settings are copied so later changes by the caller
            // don't affect a connection.
            if (connState != 0 && connState != 3) {
                throw new ConnectionException(211,
                        "Action impossible in control's present state.");
            }
            if (config != null) {
                try {
                    firewall = (FirewallSettings) config.clone();
                } catch (Exception e) {
                    // When cloning fails the caller's own instance is kept and shared.
                    firewall = config;
                }
                // A new configuration starts out not connected; onConnected and onClosed update
                // the flag afterwards.
                firewall.setConnected(false);
            } else {
                firewall = null;
            }
        }
    }

    public byte[] getFirewallData() {
        return firewallData;
    }

    public void setFirewallDataRange(byte[] data, int offset, int size) {
        synchronized (lock) {
            if (connState != 0 && connState != 3) {
                throw new ConnectionException(211,
                        "Action impossible in control's present state.");
            }
            // Null clears the data; otherwise size bytes from offset are copied into a new array.
            if (data == null) {
                firewallData = EMPTY_BYTES;
            } else {
                firewallData = new byte[size];
                System.arraycopy(data, offset, firewallData, 0, size);
            }
        }
    }

    public void setFirewallData(byte[] data) {
        setFirewallDataRange(data, 0, data == null ? 0 : data.length);
    }

    public void setLocalHost(String host) {
        synchronized (lock) {
            if (connState != 0 && connState != 3) {
                throw new ConnectionException(107,
                        "Cannot change the LocalHost at this time. A connection is in progress.");
            }
            localHost = host;
            channel.setLocalHost(ByteStrings.sanitize(host));
        }
    }

    public String getLocalHost() {
        String host;
        synchronized (lock) {
            // While connected, a host recorded during the handshake (as by a SOCKS5 BIND reply)
            // takes precedence over the channel's own local address.
            host = connState == 2 && localHost.length() > 0 ? localHost
                    : channel.getLocalHost();
        }
        return host;
    }

    public void setLocalPort(int port) {
        synchronized (lock) {
            if (connState != 0 && connState != 3) {
                throw new ConnectionException(106,
                        "Cannot change the LocalPort at this time. A connection is in progress.");
            }
            channel.setLocalPort(port);
        }
    }

    public int getLocalPort() {
        int port;
        synchronized (lock) {
            // Same rule as getLocalHost: a port recorded during the handshake wins while
            // connected, otherwise the channel's port is returned.
            port = connState == 2 && localPort != 0 ? localPort
                    : channel.getLocalPort();
        }
        return port;
    }

    public void setRemoteHost(String host) {
        synchronized (lock) {
            if (connState != 0 && connState != 3) {
                throw new ConnectionException(101,
                        "Cannot change the RemoteHost at this time. A connection is in progress.");
            }
            remoteHost = ByteStrings.sanitize(host);
        }
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemotePort(int port) {
        synchronized (lock) {
            if (connState != 0 && connState != 3) {
                throw new ConnectionException(100,
                        "Cannot change the RemotePort at this time. A connection is in progress.");
            }
            remotePort = port;
        }
    }

    public int getRemotePort() {
        return remotePort;
    }

    @Override
    void release() {
        super.release();
        sslState = 0;
    }

    public void connect(boolean disconnect) {
        synchronized (lock) {
            // restart is true when a timeout count is set but no timed operation has started; then
            // the object is released before connecting, and afterwards timeoutStart is cleared and
            // any pushed thread popped.
            boolean restart = timeoutCount > 0 && timeoutStart == 0;
            if (disconnect) {
                if (connState == 1) {
                    throw new ConnectionException(1105,
                            "Already connecting. If you want to reconnect, close the current connection first.");
                }
                if (connState == 2) {
                    throw new ConnectionException(104,
                            "Already connected. If you want to reconnect, close the current connection first.");
                }
                if (restart) {
                    // release also clears sslState through the override in this class; the other
                    // branch clears it directly.
                    release();
                } else {
                    sslState = 0;
                }
            }
            try {
                // A non-zero timeout count makes the call block until the connection completes or
                // fails.
                connectOrClose(disconnect, timeoutCount != 0);
            } finally {
                if (restart) {
                    timeoutStart = 0;
                    if (threadPushed) {
                        popThread();
                    }
                }
            }
        }
    }

    void connectOrClose(boolean disconnect, boolean blocking) {
        // When disconnect is true this path starts a connection: it picks the target, resets
        // handshake state and errors, and moves to state 1.
        if (disconnect) {
            updateEffectiveMode();
            // With a proxy type set the TCP link goes to the proxy, and remoteHost and remotePort
            // travel later inside the proxy request.
            if (firewall != null && firewall.getType() != 0) {
                channel.setRemoteHost(firewall.getHost());
                channel.setRemotePort(firewall.getPort());
            } else {
                channel.setRemoteHost(remoteHost);
                channel.setRemotePort(remotePort);
            }
            if (pendingSink != null) {
                pendingSink.reset();
            }
            connState = 1;
            proxyStep = 0;
            responseBuffer.clear();
            setException((Exception) null);
            channel.setAutoRead(true);
        } else {
            // Closing while already idle only stops the channel and returns, so no wait happens.
            if (connState == 0) {
                channel.startOperation(false, false);
                return;
            }
            connState = 3;
        }
        // The state is captured before starting so the wait loop can tell when a callback has
        // moved it to a new state, for example from 1 to 2 or 0.
        blockingMode = blocking ? 1 : 2;
        int state = connState;
        try {
            channel.startOperation(disconnect, blocking);
        } catch (ConnectionException error) {
            connState = 0;
            throw error;
        }
        if (blockingMode == 1) {
            // Blocks until a callback changes connState; on timeout the state is reset to idle,
            // the channel is stopped and the timeout error is rethrown.
            while (state == connState) {
                try {
                    computeRemainingTimeout();
                } catch (ConnectionException error) {
                    connState = 0;
                    channel.startOperation(false, false);
                    throw error;
                }
            }
        }
    }

    public boolean isConnected() {
        return connState == 2;
    }

    public void setReadEnabled(boolean readEnabled) {
        synchronized (lock) {
            this.readEnabled = readEnabled;
            // The channel's auto-read is changed only while connected; on connect
            // onProxyHandshakeComplete applies readEnabled itself.
            if (connState == 2) {
                channel.setAutoRead(readEnabled);
            }
        }
    }

    public boolean isReadEnabled() {
        return readEnabled;
    }

    public byte[] getInitialBuffer() {
        return initialBuffer;
    }

    void sendChunked(byte[] data, int offset, int length, int flags, int chunkSize) {
        // Sends in pieces of at most chunkSize bytes and checks the state before each one, so a
        // link that drops partway throws error 1117. For example, 150000 bytes at 65536 go out as
        // 65536, 65536 and 18928.
        synchronized (lock) {
            int available;
            for (int remaining = length; remaining > 0; remaining -= available) {
                if (connState != 2) {
                    throw new ConnectionException(1117, "Action impossible while not connected.");
                }
                available = remaining > chunkSize ? chunkSize : remaining;
                channel.sendWithRetry(data, offset, available, flags);
                offset += available;
            }
        }
    }

    void sendBytes(byte[] data, int flags) {
        sendChunked(data, 0, data.length, flags, 65536);
    }

    void sendRange(byte[] data, int offset, int length, int flags) {
        sendChunked(data, offset, length, flags, 65536);
    }

    public void setMaxLineLength(int length) {
        synchronized (lock) {
            // The channel limit takes effect at once, but during a proxy handshake onDisconnect
            // and the SOCKS handlers set their own sizes, and applyStreamSettings restores this
            // value afterwards.
            maxLineLength = length;
            channel.setMaxPacketSize(length);
        }
    }

    public int getMaxLineLength() {
        return maxLineLength;
    }

    public boolean isUseHttpPolicyFileMethod() {
        return false;
    }

    public void setUseHttpPolicyFileMethod(boolean flag) {
        synchronized (lock) {
        }
    }

    public void setTcpNoDelay(boolean on) {
        synchronized (lock) {
            channel.setTcpNoDelay(on);
        }
    }

    public boolean isTcpNoDelay() {
        return channel.getTcpNoDelay();
    }

    public void setKeepAlive(boolean on) {
        synchronized (lock) {
            channel.setKeepAlive(on);
        }
    }

    public boolean isKeepAlive() {
        return channel.getKeepAlive();
    }

    public void setInBufferSize(int size) {
        synchronized (lock) {
            channel.setReceiveBufferSize(size);
        }
    }

    public int getInBufferSize() {
        return channel.getReceiveBufferSize();
    }

    public void setOutBufferSize(int size) {
        synchronized (lock) {
            channel.setSendBufferSize(size);
        }
    }

    public int getOutBufferSize() {
        return channel.getSendBufferSize();
    }

    @Override
    public void setTimeoutCount(int count) {
        super.setTimeoutCount(count);
    }

    private void sendHttpConnect() {
        // For host example.com and port 443 the first line is "CONNECT example.com:443 HTTP/1.0"
        // followed by CRLF, with a Basic Proxy-Authorization header only when an authorization
        // string is set.
        String request = "CONNECT " + remoteHost + ":" + remotePort + " " + "HTTP/1.0" + "\r\n";
        String auth = firewall.getAuthorization();
        if (auth.length() > 0) {
            request = request + "Proxy-Authorization: Basic " + auth + "\r\n";
        }
        channel.send(ByteStrings.toBytes(request.toString()));
        if (firewallData.length > 0) {
            channel.send(firewallData);
        }
        // The final CRLF ends the header block, after any firewallData bytes.
        channel.send(CRLF);
    }

    private void handleHttpReply(byte[] data, boolean end) {
        // onDisconnect sets firewallReply to null and the line end to LF. The first complete line
        // is the status line; its trailing CR is removed because only LF ends a line.
        if (firewallReply == null) {
            if (end) {
                authBuffer.appendRange(data, 0, data.length);
                int len = authBuffer.length();
                if (authBuffer.byteAt(len - 1) == 13) {
                    len--;
                }
                firewallReply = authBuffer.slice(0, len);
            } else {
                authBuffer.append(data);
            }
        } else if (end && (data.length == 0 || data[0] == 13)) {
            try {
                // Index 9 is the first digit of the status code: in "HTTP/1.0 200 Connection
                // established" it is '2', so any 2xx completes the connection. A shorter line
                // raises the same firewall error through the index exception.
                if (firewallReply[9] == '2') {
                    onConnectComplete();
                } else {
                    throw new ConnectionException(118, "Firewall error. " + ByteStrings.toText(firewallReply) + ".");
                }
            } catch (IndexOutOfBoundsException e) {
                throw new ConnectionException(118, "Firewall error. " + ByteStrings.toText(firewallReply) + ".");
            }
        }
    }

    private String getAuthMethodName() {
        // Firewall type 4 uses NTLM; the other type routed here, 5, uses Negotiate.
        return (firewall.getType() == 4 ? "NTLM"
                : "Negotiate");
    }

    String ntlmAuthenticate(String scheme, String username, String password, String host, String challenge) {
        // The challenge is Base64 text; the authenticator's binary reply is Base64-encoded with
        // line breaks removed so it fits in one header value. A null reply gives an empty string.
        if (ntlmSession == null) {
            ntlmSession = new NtlmAuthenticator(false, useSystemSspi);
        }
        try {
            byte[] decoded = ByteStrings.decodeBase64(ByteStrings.asciiBytes(challenge));
            byte[] response = ntlmSession.authenticate(scheme, username, domain, password, host, decoded);
            if (response == null) {
                return "";
            }
            String encoded = ByteStrings.asciiText(ByteStrings.encodeBase64(response));
            return encoded.replaceAll("\r\n", "");
        } catch (Exception e) {
            // Any failure while decoding or authenticating is rethrown as a ConnectionException
            // with code 0 and the original error described.
            throw new ConnectionException(0, ConnectionException.describe(e));
        }
    }

    private void sendNtlmConnect() {
        // An empty challenge asks the authenticator for its first token, sent in the first CONNECT
        // with Keep-Alive so the proxy keeps the same TCP link for the challenge round.
        String challenge = ntlmAuthenticate(getAuthMethodName(), firewall.getUser(), firewall.getPassword(), getRemoteHost(), "");
        String request = "CONNECT " + remoteHost + ":" + remotePort + " " + "HTTP/1.0" + "\r\n" + "Proxy-Authorization" + ": " + getAuthMethodName() + " " + challenge + "\r\n" + "Proxy-Connection" + ": " + "Keep-Alive" + "\r\n" + "\r\n";
        channel.send(ByteStrings.toBytes(request.toString()));
        if (firewallData.length > 0) {
            channel.send(firewallData);
        }
        // Step 1 makes handleHttpResponse read the reply's status line next.
        proxyStep = 1;
    }

    private void handleHttpResponse(byte[] data, boolean end) {
        // Lines are assembled in responseBuffer and the step logic runs only once a line end
        // arrives; each step clears the buffer before the next line.
        responseBuffer.append(data);
        if (!end) {
            return;
        }
        String line = "";
        int pos1 = 0;
        int pos2 = 0;
        String statusCode = "";
        String statusText = "";
        switch (proxyStep) {
            // The status code sits between the first and second space; for "HTTP/1.0 407 Proxy
            // Authentication Required" it is "407" and the status text is the rest of the line.
            case 1:
                line = responseBuffer.text();
                pos1 = line.indexOf(" ");
                pos2 = line.indexOf(" ", pos1 + 1);
                statusCode = line.substring(pos1 + 1, pos2);
                statusText = line.substring(pos2 + 1);
                int statusCodeInt = Integer.parseInt(statusCode);
                // 401 or 407 means the proxy wants a login, so step 2 collects the headers
                // carrying its challenge.
                if (statusCodeInt == 401 || statusCodeInt == 407) {
                    responseBuffer.clear();
                    proxyStep = 2;
                    return;
                } else if (statusCode.charAt(0) == '2') {
                    // the proxy needs no login: the rest of its reply is read as after step 4
                    responseBuffer.clear();
                    proxyStep = 5;
                    return;
                } else {
                    // Any other status closes the connection, reports the raw line through
                    // onStatus and throws error 118 with the code and text.
                    connectOrClose(false, false);
                    onStatus(118,
                            line);
                    line = "Firewall error: " + statusCodeInt + " " + statusText;
                    throw new ConnectionException(118, line);
                }
            case 2:
                line = responseBuffer.text();
                // Step 2 reads headers one line at a time; Content-Length sets the body to skip,
                // and Proxy-Authenticate gives the token after the method name.
                String name = HttpHeaders.nameOf(line);
                String value = HttpHeaders.valueOf(line);
                if (name.equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(value);
                    bodyRead = 0;
                } else if (name.equalsIgnoreCase("Proxy-Authenticate")) {
                    String method = getAuthMethodName();
                    // For value "NTLM abc" with method "NTLM" the token starts at 5 characters in,
                    // giving "abc"; a value no longer than the method name plus a space adds
                    // nothing.
                    if (value.length() > method.length() + 1) {
                        authBuffer.appendText(value.substring(method.length() + 1));
                    }
                }
                // The blank line ending the headers moves on to step 3.
                if (end && data.length == 0) {
                    proxyStep = 3;
                }
                responseBuffer.clear();
                // While headers continue, or a body is still to be read, processing stops here;
                // only a blank line with no body falls through to step 3 at once.
                if (proxyStep == 2 || contentLength > 0) {
                    return;
                }
                // no body follows: step 3 answers the challenge now
            case 3:
                // Each body line is counted with 2 extra bytes for the CRLF stripped from it. With
                // Content-Length 10, one 8-byte line gives 8 + 2 = 10 and the answer is sent; when
                // falling through with no body, 0 + 2 already reaches 0.
                bodyRead += data.length + 2;
                responseBuffer.clear();
                if (bodyRead >= contentLength) {
                    // The collected challenge is turned into the answer token and sent in a second
                    // CONNECT on the same link; the counters are cleared so a later challenge
                    // starts fresh.
                    String authString = ntlmAuthenticate(getAuthMethodName(), firewall.getUser(), firewall.getPassword(), getRemoteHost(), authBuffer.text());
                    line = "CONNECT " + getRemoteHost() + ":" + getRemotePort() + " " + "HTTP/1.0" + "\r\n" + "Proxy-Authorization" + ": " + getAuthMethodName() + " " + authString + "\r\n" + "Proxy-Connection" + ": " + "Keep-Alive" + "\r\n" + "\r\n";
                    channel.send(ByteStrings.toBytes(line));
                    contentLength = 0;
                    bodyRead = 0;
                    proxyStep = 4;
                }
                return;
            case 4:
                // Step 4 checks the status of the authenticated CONNECT: a non-2xx closes, reports
                // the challenge text and throws error 118; a 2xx moves to step 5.
                line = responseBuffer.text();
                pos1 = line.indexOf(" ");
                pos2 = line.indexOf(" ", pos1 + 1);
                statusCode = line.substring(pos1 + 1, pos2);
                statusText = line.substring(pos2 + 1);
                if (statusCode.charAt(0) != '2') {
                    connectOrClose(false, false);
                    onStatus(118,
                            authBuffer.text());
                    line = "Firewall error: " + statusCode + " " + statusText;
                    throw new ConnectionException(118, line);
                } else {
                    responseBuffer.clear();
                    proxyStep = 5;
                }
                return;
            case 5:
                // Step 5 drops the remaining header lines and completes the connection at the
                // blank line that ends them.
                responseBuffer.clear();
                if (end && data.length == 0) {
                    onConnectComplete();
                }
                return;
        }
    }

    private void sendSocks4Connect() {
        // SOCKS4 carries only an IPv4 address, so a host name is resolved here first; any
        // resolution failure becomes error 118, which sendSocks4aConnect watches for.
        byte[] address = buildSocksAddress(remoteHost);
        if (address[0] != 1) {
            try {
                remoteHost = Threads.resolveHost(remoteHost, isUseIPv6());
                address = buildSocksAddress(remoteHost);
            } catch (Exception e) {
                throw new ConnectionException(118, "Firewall error. Only resolved ip addresses are accepted.");
            }
        }
        byte[] userBytes = ByteStrings.toBytes(firewall.getUser());
        // Layout: version 4, command 1 (connect), port in two bytes, four address octets, user id,
        // then a zero terminator, so the length is the user id plus 9.
        byte[] request = new byte[userBytes.length + 9];
        request[0] = 4;
        request[1] = 1;
        // The port goes high byte first: for 1080 the bytes are 4 and 56.
        request[2] = (byte) (remotePort >> 8);
        request[3] = (byte) (remotePort & 0xFF);
        System.arraycopy(address, 1, request, 4, 4);
        System.arraycopy(userBytes, 0, request, 8, userBytes.length);
        request[request.length - 1] = 0;
        channel.send(request);
    }

    private void handleSocks4Reply(byte[] data, boolean end) {
        // The reply's second byte is the status, and 90 means granted. onDisconnect set the packet
        // size to 8, the size of a SOCKS4 reply.
        if (data[1] == 90) {
            onConnectComplete();
        } else {
            String reason;
            try {
                // A code outside the table, such as one below 90, falls into the index exception
                // and is reported as not known.
                reason = data[1] + ": " + socks4Errors[data[1] - 90];
            } catch (ArrayIndexOutOfBoundsException e) {
                reason = data[1] + ": <not known>";
            }
            throw new ConnectionException(118, "Firewall error. " + reason + ".");
        }
    }

    private void sendSocks4aConnect() {
        // Tries a plain SOCKS4 request first; only error 118, a name that could not be resolved,
        // switches to SOCKS4a, and other errors pass through.
        try {
            sendSocks4Connect();
        } catch (ConnectionException e) {
            if (e.getCode() != 118) {
                throw e;
            }
            byte[] userBytes = ByteStrings.toBytes(firewall.getUser());
            byte[] address = buildSocksAddress(remoteHost);
            int addressLength = address.length;
            // Length is 8 header bytes, the user id and its zero, the host name and its zero;
            // address.length - 2 is the name length because a type-3 address has two leading
            // bytes.
            byte[] request = new byte[8 + userBytes.length + 1 + (addressLength - 2) + 1];
            request[0] = 4;
            request[1] = 1;
            request[2] = (byte) (remotePort >> 8);
            request[3] = (byte) (remotePort & 0xFF);
            request[6] = 0;
            request[5] = 0;
            request[4] = 0;
            request[7] = 1;
            System.arraycopy(userBytes, 0, request, 8, userBytes.length);
            request[8 + userBytes.length] = 0;
            // Copies the host name, skipping the type and length bytes that buildSocksAddress puts
            // in front of it.
            System.arraycopy(address, 2, request, 9 + userBytes.length, addressLength - 2);
            request[request.length - 1] = 0;
            channel.send(request);
        }
    }

    private void sendSocks5Greeting() {
        // Offers two methods, 0 (no authentication) and 2 (user name and password); the proxy's
        // two-byte answer matches the packet size of 2 set in onDisconnect.
        byte[] request = new byte[4];
        request[0] = 5;
        request[1] = 2;
        request[2] = 0;
        request[3] = 2;
        channel.send(request);
    }

    private void sendSocks5Auth() {
        // Username/password subnegotiation: version 1, a one-byte length and the name, then a
        // one-byte length and the password; each length is cast to a byte.
        byte[] userBytes = ByteStrings.toBytes(firewall.getUser());
        byte[] passBytes = ByteStrings.toBytes(firewall.getPassword());
        byte[] request = new byte[3 + userBytes.length + passBytes.length];
        request[0] = 1;
        request[1] = (byte) userBytes.length;
        System.arraycopy(userBytes, 0, request, 2, userBytes.length);
        request[2 + userBytes.length] = (byte) passBytes.length;
        System.arraycopy(passBytes, 0, request, 3 + userBytes.length, passBytes.length);
        channel.send(request);
    }

    // Type 1 followed by four IPv4 octets, or type 3 followed by a length-prefixed host name.
    private byte[] buildSocksAddress(String host) {
        StringTokenizer tokens = new StringTokenizer(host, ".");
        byte[] result = new byte[5];
        result[0] = 1;
        int index = 1;
        boolean isValidIp = true;
        while (tokens.hasMoreTokens()) {
            try {
                if (index <= 4) {
                    int octet = Integer.parseInt(tokens.nextToken());
                    result[index++] = (byte) octet;
                } else {
                    isValidIp = false;
                    break;
                }
            } catch (NumberFormatException e) {
                isValidIp = false;
                break;
            }
        }
        // An empty host produces no tokens, so it becomes the two-byte type-3 address 3,0, which
        // the BIND request uses.
        if (index == 1 || !isValidIp) {
            byte length = (byte) host.length();
            result = new byte[length + 2];
            result[0] = 3;
            result[1] = length;
            byte[] hostBytes = ByteStrings.toBytes(host);
            System.arraycopy(hostBytes, 0, result, 2, length);
        }
        return result;
    }

    private void sendSocks5Request() {
        // A null pendingHost marks a CONNECT; handleSocks5Address sets it to a host prefix only in
        // listener mode.
        pendingHost = null;
        // Five bytes reach the address type and its first byte, which is enough to learn how long
        // the rest of the reply is.
        channel.setMaxPacketSize(5);
        // In listener mode the addresses are cleared so handleSocks5BindAddress can tell the first
        // BIND reply (empty localHost) from the second.
        if (firewallListener) {
            localHost = "";
            localPort = 0;
            remoteHost = "";
            remotePort = 0;
            sendSocks5BindRequest();
        } else {
            sendSocks5ConnectRequest();
        }
    }

    private void sendSocks5ConnectRequest() {
        // Request: version 5, command 1 (connect), a reserved zero, the address, then the port
        // high byte first.
        byte[] address = buildSocksAddress(remoteHost);
        int addressLength = address.length;
        byte[] request = new byte[addressLength + 5];
        request[0] = 5;
        request[1] = 1;
        request[2] = 0;
        System.arraycopy(address, 0, request, 3, addressLength);
        request[3 + addressLength] = (byte) (remotePort >> 8);
        request[4 + addressLength] = (byte) (remotePort & 0xFF);
        channel.send(request);
    }

    private void sendSocks5BindRequest() {
        // Command 2 (bind) with an empty domain address and port 0, leaving the proxy to choose
        // where it listens.
        byte[] address = buildSocksAddress("");
        int addressLength = address.length;
        byte[] request = new byte[addressLength + 5];
        request[0] = 5;
        request[1] = 2;
        request[2] = 0;
        System.arraycopy(address, 0, request, 3, addressLength);
        request[3 + addressLength] = 0;
        request[4 + addressLength] = 0;
        channel.send(request);
    }

    private void handleSocks5Address(byte addressType, byte firstByte) {
        // Sets the remaining reply length from the address type and its first byte. IPv4 needs 3
        // octets + 2 port bytes = 5, a domain needs its length byte's value + 2, and IPv6 needs 15
        // + 2 = 17.
        byte addressLength = 0;
        String host = "";
        switch (addressType) {
            case 1:
                host = (firstByte & 0xFF) + ".";
                addressLength = 5;
                break;
            case 3:
                host = "";
                addressLength = (byte) (firstByte + 2);
                break;
            case 4:
                host = ByteStrings.toHex(firstByte) + ":";
                addressLength = 17;
                break;
            default:
                throw new ConnectionException(118, "Firewall error. " + ByteStrings.describe(firewallReply) + ".");
        }
        // Only a BIND keeps the partly built host, and its form tells handleSocks5BindAddress
        // which type was used: trailing dot for IPv4, empty for a domain, trailing colon for IPv6.
        if (firewallListener) {
            pendingHost = host;
        }
        proxyStep = 4;
        channel.setMaxPacketSize(addressLength);
    }

    private void handleSocks5BindAddress(byte[] data) {
        // A CONNECT needs nothing from the bound address, so the rest of the reply only ends the
        // handshake.
        if (pendingHost == null) {
            onConnectComplete();
            return;
        }
        int portIndex = 0;
        int port = 0;
        try {
            // For IPv4 the first octet is already in the prefix; the next three complete it and
            // the port follows at index 3, as in 192. plus 168,1,5 giving 192.168.1.5.
            if (pendingHost.endsWith(".")) {
                portIndex = 3;
                pendingHost = pendingHost + (data[0] & 0xFF) + "." + (data[1] & 0xFF) + "." + (data[2] & 0xFF);
            } else if (pendingHost.length() == 0) {
                portIndex = data.length - 2;
                pendingHost = ByteStrings.textOf(data, 0, portIndex);
            } else {
                // For IPv6 the 15 remaining bytes are added as hex parts joined by colons, and the
                // port sits at index 15.
                for (portIndex = 0; portIndex < 15; portIndex++) {
                    pendingHost = pendingHost + ByteStrings.toHex(data[portIndex]);
                    if (portIndex < 14) {
                        pendingHost = pendingHost + ":";
                    }
                }
            }
            // Port is high byte first, masked to stay unsigned: bytes 31,144 give 8080. A short
            // reply raises error 118 through the catch.
            port = ((data[portIndex] & 0xFF) << 8) | (data[portIndex + 1] & 0xFF);
        } catch (Exception e) {
            throw new ConnectionException(118, "Firewall error. " + ByteStrings.describe(firewallReply) + ".");
        }
        // The first BIND reply gives the proxy's listening address, kept as local host and port,
        // and returns to step 3 to wait for the second reply. That reply names the peer that
        // connected and completes the connection.
        if (localHost.length() == 0) {
            localHost = pendingHost;
            localPort = port;
            proxyStep = 3;
        } else {
            remoteHost = pendingHost;
            remotePort = port;
            onConnectComplete();
        }
        pendingHost = null;
    }

    private void handleSocks5Reply(byte[] data, boolean end) {
        switch (proxyStep) {
            case 1:
                // Byte 1 of the method reply picks the path: 2 asks for user name and password, 0
                // skips authentication, and 0xFF (-1 as a signed byte) rejects both methods
                // offered.
                if (data[1] == 2) {
                    proxyStep = 2;
                    sendSocks5Auth();
                } else if (data[1] == 0) {
                    proxyStep = 3;
                    sendSocks5Request();
                } else if (data[1] == -1) {
                    proxyStep = 0;
                    throw new ConnectionException(118, "Firewall error. Authentication method not accepted by server.");
                } else {
                    throw new ConnectionException(118, "Firewall error. Authentication method not accepted by server.");
                }
                return;
            case 2:
                if (data[1] == 0) {
                    proxyStep = 3;
                    sendSocks5Request();
                } else {
                    throw new ConnectionException(118, "Firewall error. User " + firewall.getUser() + " not accepted.");
                }
                return;
            case 3:
                // Status 0 succeeds, and bytes 3 and 4 are the address type and its first byte, as
                // read through the packet size of 5.
                if (data[1] == 0) {
                    handleSocks5Address(data[3], data[4]);
                } else {
                    String error;
                    try {
                        // A code past the end of the table, 9 or above or any negative byte, is
                        // reported as Unassigned.
                        error = data[1] + ": " + socks5Errors[data[1]];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        error = data[1] + ": Unassigned";
                    }
                    throw new ConnectionException(118, "Firewall error." + error + ".");
                }
                return;
            case 4:
                handleSocks5BindAddress(data);
                return;
        }
    }

    private void applyStreamSettings() {
        // Replaces the handshake's packet size and line end with the user's settings before normal
        // data flows.
        channel.setEol(initialBuffer);
        channel.setMaxPacketSize(maxLineLength);
        channel.setSingleLineMode(singleLineMode);
    }

    void onDisconnect(ConnectionException exception) {
        // An exception means the link could not be made or was lost: it is reported and recorded,
        // and onConnected delivers the failure.
        if (exception != null) {
            fireStatusWithError("Remote host disconnected.", exception);
            setException(exception);
            onConnected(exception);
            return;
        }
        // With no proxy the connection completes at once; otherwise the first proxy request is
        // sent for the configured type.
        openRecording();
        try {
            if (firewall == null || firewall.getType() == 0) {
                onConnectComplete();
                return;
            }
            // Handshake replies are read with their own framing: SOCKS replies by fixed byte
            // counts with no line end, HTTP by LF-ended lines, and NTLM/Negotiate by single lines.
            channel.setSingleLineMode(false);
            switch (firewall.getType()) {
                case 1:
                    channel.setEol(LF);
                    authBuffer.clear();
                    firewallReply = null;
                    sendHttpConnect();
                    break;
                case 2:
                    channel.setEol(EMPTY_BYTES);
                    channel.setMaxPacketSize(8);
                    sendSocks4Connect();
                    break;
                case 3:
                    proxyStep = 1;
                    channel.setEol(EMPTY_BYTES);
                    channel.setMaxPacketSize(2);
                    sendSocks5Greeting();
                    break;
                case 4:
                case 5:
                    channel.setSingleLineMode(true);
                    authBuffer.clear();
                    firewallReply = null;
                    sendNtlmConnect();
                    break;
                case 6:
                    channel.setEol(EMPTY_BYTES);
                    channel.setMaxPacketSize(8);
                    sendSocks4aConnect();
                    break;
                default:
            }
        } catch (ConnectionException error) {
            // A failed first request is recorded, and in blocking mode the state returns to 0 so
            // the wait in connectOrClose ends; the channel is then stopped and any error from that
            // is ignored.
            setException(error);
            if (blockingMode == 1) {
                connState = 0;
            }
            try {
                channel.startOperation(false, false);
            } catch (ConnectionException e3) {
            }
        }
    }

    void onData(byte[] data, boolean end) {
        // Once an error is recorded, further data is ignored.
        if (lastError != null) {
            return;
        }
        boolean connected = connState == 2;
        if (connected) {
            // A null responseLine means awaitResponseLine is waiting. The first complete line is
            // stored, reading pauses, and waiters on the lock are woken.
            if (responseLine == null) {
                responseBuffer.append(data);
                if (end) {
                    responseLine = responseBuffer.toString();
                    responseBuffer.clear();
                    setReadEnabled(false);
                    Notifier.wakeAll(lock);
                }
            } else {
                try {
                    if (outputStream != null) {
                        // After a captured line, data is copied to outputStream when one is set,
                        // and a write failure is recorded as the exception.
                        outputStream.write(data);
                    }
                } catch (Exception e) {
                    setException(e);
                }
            }
            // Listeners receive all data while connected, including a line captured for
            // awaitResponseLine.
            fireData(data, end);
        } else {
            try {
                if (firewall != null && firewall.getType() != 0) {
                    switch (firewall.getType()) {
                        case 1:
                            handleHttpReply(data, end);
                            break;
                        case 2:
                            handleSocks4Reply(data, end);
                            break;
                        case 3:
                            handleSocks5Reply(data, end);
                            break;
                        case 4:
                        case 5:
                            handleHttpResponse(data, end);
                            break;
                        case 6:
                            handleSocks4Reply(data, end);
                            break;
                    }
                } else {
                    // With no proxy, data can arrive before onConnected has set state 2. It waits
                    // on the lock in 100 ms steps and then handles the data again, giving up if
                    // the socket is replaced or the connection is closing.
                    Socket socket = channel.getSocket();
                    do {
                        if (socket != channel.getSocket() || connState == 3) {
                            return;
                        }
                        Threads.waitOn(lock, 100);
                    } while (connState != 2);
                    onData(data, end);
                }
            } catch (ConnectionException error) {
                // Proxy reply errors are handled as in onDisconnect: recorded, state reset in
                // blocking mode, channel stopped.
                setException(error);
                if (blockingMode == 1) {
                    connState = 0;
                }
                try {
                    channel.startOperation(false, false);
                } catch (ConnectionException e3) {
                }
            }
        }
    }

    void onError(ConnectionException exception) {
        // A new error replaces the recorded one. A failure while connecting is reported through
        // onConnected with the recorded error, or error 32000 when none exists; a connected or
        // closing link is reported through onClosed.
        if (exception != null) {
            setException(exception);
        }
        closeRecording();
        sslState = 0;
        if (connState == 1) {
            onConnected(lastError == null ? new ConnectionException(
                    32000,
                    "Could not establish connection.") : lastError);
        } else if (connState != 0) {
            onClosed(lastError);
        }
        if (firewall != null) {
            firewall.setConnected(false);
        }
    }

    void onConnectError(ConnectionException exception) {
        boolean connected = connState == 2;
        if (connected) {
            onError(exception);
        }
    }

    void notifyIfConnected() {
        boolean connected = connState == 2;
        // In mode 1 readiness depends on the TLS handshake having finished (sslState 3) rather
        // than on connState.
        if (connectionMode == 1) {
            connected = sslState == 3;
        }
        if (connected) {
            fireReady();
        }
    }

    private boolean startSsl(int timeoutSeconds) {
        // Creates the provider on first use from sslProviderName, then applies the client
        // certificate and the accepted-certificate policy before checking the socket.
        synchronized (lock) {
            if (sslSession == null) {
                setSslProvider(sslProviderName);
            }
            sslSession.setClientCertificate(clientCertificate);
            sslSession.setAcceptedCertificate(securityPolicy);
            Socket socket = channel.getSocket();
            // A socket that is already secured needs no handshake, and the caller goes on as
            // ready.
            if (sslSession.isSecure(socket)) {
                return true;
            }
            channel.configureSocket(socket, true);
            channel.setReading(true);
            Socket secured = sslSession.startHandshake(socket, sslClientMode, false, false, reuseSslSession);
            // With a timeout it waits until a handshake callback sets sslState 3 or connState
            // changes; 20 seconds gives a deadline of 20000 ms from now, and a drop to 0 throws
            // error 32000.
            if (timeoutSeconds > 0) {
                long timeout = System.currentTimeMillis() + timeoutSeconds * 1000;
                int state = connState;
                while (sslState != 3 && connState == state) {
                    int remaining = (int) (timeout - System.currentTimeMillis());
                    waitFor(remaining);
                }
                if (connState == 0) {
                    throw new ConnectionException(32000,
                            "Remote host disconnected during SSL negotiation.");
                }
            }
            // Returns true only if the channel now uses the secured socket; when false,
            // onProxyHandshakeComplete leaves completion to the TLS callbacks.
            return secured == channel.getSocket();
        }
    }

    private void onConnectComplete() {
        // The proxy message is only reported when a proxy was used; the remote host message is
        // always reported.
        if (firewall != null && firewall.getType() != 0) {
            fireStatusWithError("Firewall connection complete.", null);
        }
        fireStatusWithError("Remote host connection complete.", null);
        onProxyHandshakeComplete();
    }

    private void onProxyHandshakeComplete() {
        try {
            // Reading stops while TLS may be started, so handshake bytes are not taken as user
            // data.
            channel.setAutoRead(false);
            boolean ready = true;
            // Mode 1 starts TLS right away, with timeoutCount as the timeout when timeoutStart is
            // set and 20 seconds otherwise. Mode 2 waits for a second completion first: at
            // sslState 1 it switches to CRLF lines, resumes reading and returns, and at sslState 2
            // it starts TLS. Other modes skip TLS.
            switch (effectiveMode) {
                case 1:
                    int timeout = timeoutStart != 0 ? timeoutCount : 20;
                    ready = startSsl(timeout);
                    break;
                case 2:
                    switch (sslState) {
                        case 1:
                            sslState = 2;
                            channel.setEol(CRLF);
                            channel.setAutoRead(true);
                            return;
                        case 2:
                            int secureTimeout = timeoutStart != 0 ? timeoutCount : 20;
                            ready = startSsl(secureTimeout);
                            break;
                    }
                    break;
            }
            // Only when ready are the user's stream settings applied, the connection reported and
            // readEnabled restored, and waiters on the lock woken.
            if (ready) {
                applyStreamSettings();
                onConnected(null);
                channel.setAutoRead(readEnabled);
                Threads.wake(lock);
            }
        } catch (ConnectionException error) {
            setException(error);
            onConnected(error);
            try {
                channel.startOperation(false, false);
            } catch (ConnectionException e2) {
            }
        }
    }

    void waitForEvents() {
        // Wakes the owning thread so it can replay the queue, then waits in 20 ms steps until the
        // queue is empty or an error is recorded.
        Threads.wake(lock);
        while (lastError == null && !eventQueue.isIdle()) {
            waitFor(20);
        }
    }

    void fireStatus(String message) {
        fireMessage(message);
    }

    public void fireMessage(String message) {
        // On the owning thread, or with no owner, the message goes straight to the pending sink
        // and then the listener; other threads queue it and wait until it is delivered.
        if (currentThread == null || Threads.current() == currentThread) {
            if (pendingSink != null) {
                pendingSink.fireMessage(message);
            }
            if (listener != null) {
                listener.fireMessage(message);
            }
        } else {
            eventQueue.postMessage(message);
            waitForEvents();
        }
    }

    void forwardData(byte[] data, String host, String source, String destination, boolean[] result) {
        dispatchData(data, host, source, destination, result);
    }

    public void dispatchData(byte[] data, String host, String source, String destination, boolean[] result) {
        // Decides result[0] before forwarding. acceptAnyServerCert sets it to true. Otherwise a
        // non-empty policy certificate, when result[0] is still false, accepts either as the
        // wildcard "*" or when its bytes match the data. The pending sink takes precedence over
        // the listener.
        if (currentThread == null || Threads.current() == currentThread) {
            KeyStoreEntry policy = getSecurityPolicy();
            if (acceptAnyServerCert) {
                result[0] = true;
            } else if (policy != null) {
                byte[] policyData = policy.getCertificateBytes();
                if (!result[0] && policyData.length > 0) {
                    result[0] = ByteStrings.sameBytes(policyData, wildcardBytes)
                            ? true : ByteStrings.matches(policyData, data);
                }
            }
            if (pendingSink != null) {
                pendingSink.dispatchData(data, host, source, destination, result);
            } else if (listener != null) {
                listener.dispatchData(data, host, source, destination, result);
            }
        } else {
            eventQueue.postData(data, host, source, destination, result);
            waitForEvents();
        }
    }

    void onSslHandshake(ConnectionException error) {
        // On the owning thread a successful handshake stops the reading flag, while an error is
        // recorded, reported and closes the connection. onConnected runs when connected or on
        // error, and sslState 3 ends any wait in startSsl.
        if (currentThread == null || Threads.current() == currentThread) {
            if (error == null) {
                fireStatusWithError("SSL handshake complete.", lastError);
                channel.setReading(false);
            } else {
                setException(error);
                fireStatusWithError("SSL connection broken.", lastError);
                try {
                    connectOrClose(false, false);
                } catch (ConnectionException e) {
                }
            }
            if (connState == 2 || error != null) {
                onConnected(error);
            }
            sslState = 3;
        } else {
            eventQueue.postHandshake(error);
            waitForEvents();
        }
    }

    void handleSslResult(ConnectionException error, Object connection, Object socket) {
        // Results for a connection the channel no longer uses are ignored. Otherwise the outcome
        // is reported, or queued from another thread, and completeSslEvent then installs the
        // resulting socket.
        if (currentThread == null || Threads.current() == currentThread) {
            if (channel.getConnection() != connection) {
                return;
            }
            if (error != null) {
                setException(error);
                fireStatusWithError("SSL connection broken.", lastError);
            } else {
                fireStatusWithError("SSL handshake complete.", lastError);
            }
            completeSslEvent(error, connection, socket, false);
        } else {
            eventQueue.postSslResult(error, connection, socket);
            waitForEvents();
            completeSslEvent(error, connection, socket, false);
        }
    }

    void onSslComplete(ConnectionException error, Object connection, Object socket) {
        // Same check and reporting as handleSslResult, but it passes completed as true, so
        // completeSslEvent does nothing more for it.
        if (channel.getConnection() != connection) {
            return;
        }
        if (error != null) {
            setException(error);
            fireStatusWithError("SSL connection broken.", lastError);
        } else {
            fireStatusWithError("SSL handshake complete.", lastError);
        }
        completeSslEvent(error, connection, socket, true);
    }

    void completeSslEvent(ConnectionException error, Object connection, Object socket, boolean completed) {
        if (channel.getConnection() != connection) {
            return;
        }
        // When not already completed, a recorded error closes the connection; the given socket
        // becomes the channel's socket and, with no error, is reconfigured with a 2000 ms read
        // timeout before connected listeners are told and sslState becomes 3.
        if (!completed) {
            if (lastError != null) {
                try {
                    connectOrClose(false, false);
                } catch (ConnectionException e) {
                }
            }
            Socket plain = (Socket) socket;
            channel.setSocket(plain);
            if (lastError == null) {
                channel.configureSocket(plain, false);
                try {
                    channel.setReading(false);
                    plain.setSoTimeout(2000);
                } catch (Exception e) {
                }
            } else {
                try {
                    connectOrClose(false, false);
                } catch (ConnectionException e) {
                }
            }
            if (connState == 2 || error != null) {
                onConnected(error);
            }
            sslState = 3;
        }
    }

    public void fireStatusWithError(String message, ConnectionException error) {
        // Status is queued for the owning thread only when fireStatusOnMainThread is set;
        // otherwise it fires on the calling thread. No error is reported as code 0 with "OK".
        if (fireStatusOnMainThread && currentThread != null
                && Threads.current() != currentThread) {
            eventQueue.postStatus(message, error);
            waitForEvents();
        } else {
            if (error == null) {
                fireStatusCode(message, 0, "OK", "");
            } else {
                fireStatusCode(message, error.getCode(), error.getMessage(), "");
            }
        }
    }

    public void onConnected(ConnectionException error) {
        if (currentThread == null || Threads.current() == currentThread) {
            // Marks the link connected (2) or idle (0) and keeps the firewall's connected flag in
            // step; a successful proxied connection also signals that data can be sent.
            connState = error == null ? 2 : 0;
            if (firewall != null) {
                firewall.setConnected(connState == 2);
            }
            if (error != null) {
                fireResponse(error.getCode(), error.getMessage());
            } else {
                fireResponse(0, "OK");
                if (firewall != null && firewall.getType() != 0) {
                    fireReady();
                }
            }
        } else {
            eventQueue.postConnected(error);
            waitForEvents();
        }
    }

    public void onClosed(ConnectionException error) {
        if (currentThread == null || Threads.current() == currentThread) {
            // Clears both TLS and connection state before listeners learn of the disconnect, so a
            // handler may start a new connect at once.
            sslState = 0;
            connState = 0;
            if (firewall != null) {
                firewall.setConnected(false);
            }
            fireStatusWithError("Remote host disconnected.", error);
            if (error != null) {
                fireFailure(error.getCode(), error.getMessage());
            } else {
                fireFailure(0, "OK");
            }
        } else {
            eventQueue.postDisconnected(error);
            waitForEvents();
        }
    }

    public void fireResponse(int responseCode, String message) {
        // Each fire method forwards to dataListener when the target implements ConnectionListener,
        // and otherwise does nothing.
        if (dataListener != null) {
            dataListener.connected(responseCode, message);
        }
    }

    public void fireStatusCode(String message, int statusCode, String statusMessage, String extra) {
        if (dataListener != null) {
            dataListener.connectionStatus(message, statusCode, statusMessage);
        }
    }

    public void fireData(byte[] data, boolean isEol) {
        if (dataListener != null) {
            dataListener.dataIn(data, isEol);
        }
    }

    public void onRawEvent(int eventCode, byte[] data) {
    }

    @Override
    public void onStatus(int statusCode, String message) {
        if (dataListener != null) {
            dataListener.error(statusCode, message);
        }
    }

    public void fireReady() {
        if (dataListener != null) {
            dataListener.readyToSend();
        }
    }

    public void fireFailure(int errorCode, String message) {
        if (dataListener != null) {
            dataListener.disconnected(errorCode, message);
        }
    }
}

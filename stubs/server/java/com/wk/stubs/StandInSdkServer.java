package com.wk.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * STAND-IN for the SDK's own server (a game's sign-in and billing service), which is not rebuilt.
 * It runs on this machine on okhttp3's MockWebServer and serves https://www.sdkhost.example: the
 * JVM's https proxy settings point that host here (a CONNECT tunnel), and the JVM trusts the
 * stand-in's certificate through javax.net.ssl.trustStore. No SDK code changes for it.
 *
 * Init answers every URL on the same host; logout wants a token; report wants the role fields;
 * the H5 package is a dist.zip built here; the pay page always answers unpaid. What a run varies
 * (float menu, notice, update, html5 version) are the public settings below.
 */
public class StandInSdkServer {

    public static final String HOST = "www.sdkhost.example";
    private static final String BASE = "https://" + HOST;

    // settings a run varies
    public int floatMenuDisplayStatus = 1;
    public int noticeDisplayStatus = 0;
    public int updateStatus = 0;
    public String updateVersion = "1.0";
    public int updateForce = 0;
    public String html5Version = "1.0.0";
    /** When set, the next init request gets this answer instead (for error paths). */
    public MockResponse nextInitAnswer;

    private static HeldCertificate certificate;
    private static File trustStore;
    private final MockWebServer server = new MockWebServer();

    public StandInSdkServer start() throws Exception {
        if (certificate == null) {
            certificate = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, "changeit".toCharArray());
            keyStore.setCertificateEntry(HOST, certificate.certificate());
            trustStore = File.createTempFile("wk-standin-trust", ".p12");
            trustStore.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(trustStore)) {
                keyStore.store(out, "changeit".toCharArray());
            }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate).build();
        server.useHttps(serverCertificates.sslSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }

            @Override
            public MockResponse peek() {
                // every connection is a CONNECT tunnel that then turns to TLS
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        server.start();
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        return this;
    }

    public void shutdown() throws IOException {
        server.shutdown();
        for (String key : new String[]{"https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
                "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"}) {
            System.clearProperty(key);
        }
    }

    /** The next request the stand-in received, waiting up to 10 s; null when none came. */
    public RecordedRequest takeRequest() throws InterruptedException {
        return server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    private MockResponse answer(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse();
        }
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? "" : url.encodedPath();
        HttpUrl form = HttpUrl.get(BASE + "/?" + request.getBody().clone().readUtf8());
        switch (path) {
            case "/m/sdk/index/init/":
                if (nextInitAnswer != null) {
                    MockResponse answer = nextInitAnswer;
                    nextInitAnswer = null;
                    return answer;
                }
                return json(init(form));
            case "/m/sdk/logout/":
                return json(isEmpty(url.queryParameter("token"))
                        ? "{\"code\":0,\"msg\":\"token不能为空\"}" : "{\"code\":1,\"msg\":\"注销成功\"}");
            case "/m/sdk/report/":
                for (String field : new String[]{"uid", "roleid", "rolename", "rolelevel", "serverid"}) {
                    if (isEmpty(form.queryParameter(field))) {
                        return json("{\"code\":0,\"msg\":\"" + field + "不能为空\"}");
                    }
                }
                return json("{\"code\":1,\"msg\":\"上报成功\"}");
            case "/m/sdk/pay/":
                return html(payPage());
            case "/m/sdk/html5/dist.zip":
                return new MockResponse().setBody(new Buffer().write(html5Package()));
            case "/m/sdk/update/game.apk":
                return new MockResponse().setBody(new Buffer().write(new byte[64 * 1024]));
            case "/m/sdk/login/":
            case "/m/sdk/quit/":
            case "/m/sdk/home/":
            case "/m/sdk/notice/":
                return html("<html><head><title>" + path + "</title></head><body>" + path + "</body></html>");
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private String init(HttpUrl form) {
        String appId = form.queryParameter("appid");
        if (isEmpty(appId)) {
            return "{\"code\":0,\"msg\":\"appid不能为空\"}";
        }
        String urlParam = "{\"appid\":\"" + appId + "\",\"cid\":\"" + form.queryParameter("cid") + "\"}";
        return "{\"code\":1,\"msg\":\"初始化成功 appid=" + appId + "\",\"data\":{"
                + "\"loginUrl\":\"" + BASE + "/m/sdk/login/\","
                + "\"quitUrl\":\"" + BASE + "/m/sdk/quit/\","
                + "\"logoutUrl\":\"" + BASE + "/m/sdk/logout/\","
                + "\"payUrl\":\"" + BASE + "/m/sdk/pay/\","
                + "\"reportDataUrl\":\"" + BASE + "/m/sdk/report/\","
                + "\"floatMenuConfig\":{\"displayStatus\":" + floatMenuDisplayStatus
                + ",\"menuUrl\":\"" + BASE + "/m/sdk/home/\"},"
                + "\"gameHallConfig\":{\"gameHallApkUrl\":\"" + BASE + "/m/sdk/gamehall.apk\",\"version\":\"1.0\"},"
                + "\"updateConfig\":{\"version\":\"" + updateVersion + "\",\"force\":" + updateForce
                + ",\"remark\":\"修复已知问题\",\"downloadUrl\":\"" + BASE + "/m/sdk/update/game.apk\",\"status\":"
                + updateStatus + "},"
                + "\"html5Config\":{\"downloadUrl\":\"" + BASE + "/m/sdk/html5/dist.zip\",\"version\":\""
                + html5Version + "\"},"
                + "\"noticeConfig\":{\"noticeUrl\":\"" + BASE + "/m/sdk/notice/\",\"displayStatus\":"
                + noticeDisplayStatus + "},"
                + "\"urlParam\":" + com.alibaba.fastjson.JSON.toJSONString(urlParam) + "}}";
    }

    /** The pay page opens the bridge with an unpaid result. */
    private static String payPage() {
        String bridge = "jsbridge://host/resultPayInfo?p=" + encode("{\"code\":0,\"msg\":\"未支付\"}") + "&c=payResult";
        return "<html><head><title>支付</title></head><body>"
                + "<a id=\"result\" href=\"" + bridge + "\">未支付</a>"
                + "<script>location.href=document.getElementById('result').href;</script></body></html>";
    }

    /** dist.zip: index.html (login and quit routes that open the bridge) and version.txt. */
    private byte[] html5Package() {
        String index = "<html><head><title>WkSdk</title><script>"
                + "function bridge(a,p){location.href='jsbridge://host/'+a+'?p='"
                + "+encodeURIComponent(JSON.stringify(p))+'&c=cb';}"
                + "</script></head><body>"
                + "<button onclick=\"bridge('setTokenInfo',{token:'h5'+Date.now(),"
                + "expires:Math.floor(Date.now()/1000)+7200})\">登录</button>"
                + "<button onclick=\"bridge('quit',{})\">退出游戏</button></body></html>";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("index.html"));
                zip.write(index.getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("version.txt"));
                zip.write(html5Version.getBytes(StandardCharsets.UTF_8));
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }

    private static MockResponse html(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}

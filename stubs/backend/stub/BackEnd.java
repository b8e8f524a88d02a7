// A small stand-in for the insurer's back end, written from the app's calls (service POSTs, photo upload, storefront page, version check, UDP push, back-office admin calls); state is kept in memory.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/**
 * Usage: java stubs/backend/stub/BackEnd.java [httpPort=8087] [pushUdpPort=8089] [dataDir=temp dir]
 * App calls: POST /InsuranceService/Service/{RegisterAccount,Login,CreateTask,CreateTaskFlow,UpdateTaskFlow,
 * getCaseLl,getCaseDamageBillContent,setBankAccountInfo,UploadFile}, GET /InsuranceService/Store.aspx,
 * GET /webservice/requestnewversion.aspx, GET /download/FILE, UDP REGISTER and PUSH acknowledgements.
 * Back office: POST /admin/closeCase, /admin/publishVersion?modulename=&versionid=&file= (body = file), /admin/push.
 */
public class BackEnd {
    /**
     * Serves the app's account, task, flow, case, upload, storefront and update calls over
     * loopback HTTP, keeping all data in in-memory maps. It also takes back-office calls that
     * close cases, publish downloads and send UDP pushes. handle merges query and form-body pairs
     * and dispatches by path. State changes run synchronized on the instance, which the eight HTTP
     * pool threads and the UDP thread share. Flows link to tasks by TaskID, so closeCase sets
     * BackOperatorState 1 on the flows of every task with that CaseNo. A push goes to the sender
     * address stored by that user's earlier REGISTER datagram. start builds and launches both
     * servers.
     */
    static final Charset U = StandardCharsets.UTF_8;
    static final String SERVICE = "/InsuranceService/Service/";
    static final String TEXT = "text/plain; charset=utf-8";
    static final int KEEP_ALIVE_SECONDS = 30;
    static final String[] TASK_KEYS = {"TaskID", "CaseNo", "CarNum", "CarOwnerName", "CarOwnerPhone", "CaseAddress", "FrontOperator",
            "AuditMount", "Latitude", "Longitude", "CaseType", "UpLoadTime", "SurveyTime", "ReportTime", "BlameRatio"};
    static boolean verbose = false;

    private final HttpServer http;
    private final DatagramSocket udp;
    private final ExecutorService pool;
    private final File dataDir;
    private final Thread udpThread;

    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();   // by plate (login name)
    private final Map<String, Map<String, String>> tasks = new LinkedHashMap<>();   // by TaskID
    private final Map<String, Map<String, String>> flows = new LinkedHashMap<>();   // by TaskFlowID
    private final Map<String, List<Object>> caseItems = new HashMap<>();            // by CaseNo, from the back office
    private final Map<String, String[]> versions = new HashMap<>();                 // module -> {version, file}
    private final Map<String, byte[]> downloads = new HashMap<>();                  // file name -> bytes
    private final Map<String, SocketAddress> pushAddr = new HashMap<>();            // UserID -> last REGISTER sender
    private final Map<String, List<String>> acked = new HashMap<>();                // UserID -> acknowledged SeqNums
    private final List<File> uploads = new ArrayList<>();
    private int nextUser = 1001, nextTask = 1, nextFlow = 1, nextSeq = 1;

    private BackEnd(int httpPort, int pushPort, File dir) throws IOException {
        dataDir = dir;
        dir.mkdirs();
        InetAddress lo = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(new InetSocketAddress(lo, pushPort));
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "backend-http"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        udpThread = new Thread(this::udpLoop, "backend-push");
        udpThread.setDaemon(true);
    }

    public static BackEnd start(int httpPort, int pushPort, File dataDir) throws IOException {
        BackEnd b = new BackEnd(httpPort, pushPort, dataDir);
        b.http.start();
        b.udpThread.start();
        return b;
    }

    public void stop() {
        http.stop(0);
        udp.close();
        pool.shutdownNow();
        try { udpThread.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public int httpPort() { return http.getAddress().getPort(); }
    public int pushPort() { return udp.getLocalPort(); }
    public File dataDir() { return dataDir; }
    public synchronized boolean pushRegistered(String userId) { return pushAddr.containsKey(userId); }
    public synchronized List<String> ackedSeqNums(String userId) { return new ArrayList<>(acked.getOrDefault(userId, List.of())); }
    public synchronized List<File> uploadedFiles() { return new ArrayList<>(uploads); }
    public synchronized Map<String, String> taskOfCase(String caseNo) { List<Map<String, String>> l = tasksOfCase(caseNo); return l.isEmpty() ? null : new LinkedHashMap<>(l.get(0)); }
    public synchronized Map<String, String> flow(String flowId) { return flows.containsKey(flowId) ? new LinkedHashMap<>(flows.get(flowId)) : null; }

    public static void main(String[] args) throws Exception {
        int hp = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
        int pp = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        File dir = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("backend").toFile();
        verbose = true;
        BackEnd b = start(hp, pp, dir);
        System.out.println("back-end stand-in: http://127.0.0.1:" + b.httpPort() + SERVICE + " , push udp 127.0.0.1:"
                + b.pushPort() + " , data " + dir.getAbsolutePath());
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- HTTP
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (path.startsWith(SERVICE)) {
                String name = path.substring(SERVICE.length());
                if (name.equals("UploadFile")) { reply(ex, 200, TEXT, upload(ct, body)); return; }
                p.putAll(form(new String(body, U)));
                String r = service(name, p);
                reply(ex, r == null ? 404 : 200, TEXT, r == null ? "no such call: " + name : r);
            } else if (path.equals("/InsuranceService/Store.aspx")) {
                reply(ex, 200, "text/html; charset=utf-8", storesPage());
            } else if (path.equals("/webservice/requestnewversion.aspx")) {
                String host = ex.getRequestHeaders().getFirst("Host");
                reply(ex, 200, TEXT, versionCheck(p.getOrDefault("modulename", ""), p.getOrDefault("versionid", ""),
                        host != null ? host : "127.0.0.1:" + httpPort()));
            } else if (path.startsWith("/download/")) {
                byte[] f;
                synchronized (this) { f = downloads.get(path.substring("/download/".length())); }
                if (f == null) reply(ex, 404, TEXT, "not found");
                else reply(ex, 200, "application/vnd.android.package-archive", f);
            } else if (path.equals("/admin/publishVersion")) {
                reply(ex, 200, TEXT, publish(p, body));
            } else if (path.startsWith("/admin/")) {
                p.putAll(form(new String(body, U)));
                String r = admin(path.substring("/admin/".length()), p);
                reply(ex, r == null ? 404 : 200, TEXT, r == null ? "no such call" : r);
            } else {
                reply(ex, 404, TEXT, "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 200, TEXT, fail("服务器错误：" + e));
        }
    }

    private static void reply(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(U);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    /** "k=v" pairs: form bodies and queries (split by '&', decoded) and the app's "Key=Value^Key=Value" fields. */
    private static Map<String, String> pairs(String s, String sep, boolean decode) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null) for (String kv : s.split(sep)) {
            int i = kv.indexOf('=');
            if (i <= 0) continue;
            String k = kv.substring(0, i), v = kv.substring(i + 1);
            m.put(decode ? URLDecoder.decode(k, U) : k.trim(), decode ? URLDecoder.decode(v, U) : v);
        }
        return m;
    }

    private static Map<String, String> form(String s) { return pairs(s, "&", true); }
    private static Map<String, String> fields(String s) { return pairs(s, "\\^", false); }

    static String ok(Object msg) { return json(obj("success", true, "msg", msg)); }
    static String fail(String msg) { return json(obj("success", false, "msg", msg)); }

    // ---------------------------------------------------------------- the app's service calls
    private synchronized String service(String name, Map<String, String> p) {
        switch (name) {
            case "RegisterAccount": {
                String plate = p.getOrDefault("CarNum", "").trim();
                if (plate.isEmpty() || p.getOrDefault("PassWord", "").isEmpty()) return fail("车牌号和密码不能为空");
                if (users.containsKey(plate)) return fail("车牌号" + plate + "已注册，请直接登录");
                Map<String, String> u = new LinkedHashMap<>();
                for (String k : new String[]{"CarNum", "PassWord", "UserClass", "RealName", "Telephone", "VipClass", "PolicyNum"})
                    u.put(k, p.getOrDefault(k, "").trim());
                u.put("UserID", String.valueOf(nextUser++));
                users.put(plate, u);
                return ok("注册成功");
            }
            case "Login": {
                Map<String, String> u = users.get(p.getOrDefault("username", "").trim());
                if (u == null) return fail("用户不存在，请先注册");
                if (!u.get("PassWord").equalsIgnoreCase(p.getOrDefault("password", ""))) return fail("密码错误");
                return ok(json(List.of(obj("PassWord", u.get("PassWord"), "UserID", u.get("UserID"), "RealName", u.get("RealName"),
                        "CarNum", u.get("CarNum"), "Groups", "车主", "Telephone", u.get("Telephone"), "PriorityNum", "0",
                        "VipClass", u.get("VipClass"), "ThirdOrgan", ""))));
            }
            case "CreateTask": {
                String user = p.getOrDefault("username", "").trim();
                Map<String, String> u = users.get(user);
                if (u == null) return fail("用户" + user + "不存在，无法创建任务");
                Map<String, String> t = fields(p.get("fields"));
                String caseNo = p.getOrDefault("caseno", t.getOrDefault("CaseNo", "")).trim();
                if (caseNo.isEmpty()) return fail("案件号不能为空");
                t.put("CaseNo", caseNo);
                String car = t.get("CarNum");
                if (car == null || car.isEmpty() || car.equals("null")) t.put("CarNum", u.get("CarNum"));
                for (String k : TASK_KEYS) t.putIfAbsent(k, k.equals("AuditMount") || k.equals("BlameRatio") ? "0" : "");
                t.putIfAbsent("GarageType", "");
                String id = String.valueOf(nextTask++);
                t.put("TaskID", id);
                t.put("UserName", user);
                t.put("TaskFlowType", p.getOrDefault("taskflowtype", ""));
                tasks.put(id, t);
                Map<String, Object> o = new LinkedHashMap<>();
                for (String k : TASK_KEYS) o.put(k, t.get(k));
                return ok(json(List.of(o)));
            }
            case "CreateTaskFlow": {
                String taskId = p.getOrDefault("taskid", "");
                if (!tasks.containsKey(taskId)) return fail("任务" + taskId + "不存在");
                Map<String, String> f = fields(p.get("fields"));
                String id = String.valueOf(nextFlow++);
                f.put("TaskFlowID", id);
                f.put("TaskID", taskId);
                f.put("TaskFlowType", p.getOrDefault("taskflowtype", f.getOrDefault("TaskFlowType", "")));
                f.put("BackOperatorState", "0");
                flows.put(id, f);
                return ok(json(obj("TaskFlowID", id)));
            }
            case "UpdateTaskFlow": {
                Map<String, String> f = flows.get(p.getOrDefault("taskflowid", ""));
                if (f == null) return fail("任务流程" + p.getOrDefault("taskflowid", "") + "不存在");
                Map<String, String> upd = fields(p.get("fields"));
                upd.remove("TaskFlowID");
                upd.remove("TaskID");
                f.putAll(upd);
                return ok("更新成功");
            }
            case "getCaseLl": {
                String plate = p.getOrDefault("carnum", "");
                List<Object> out = new ArrayList<>();
                for (Map<String, String> f : flows.values()) {
                    Map<String, String> t = tasks.get(f.get("TaskID"));
                    if (t != null && plate.equals(t.get("CarNum")))
                        out.add(obj("CaseNo", t.get("CaseNo"), "CarNum", t.get("CarNum"), "CaseAddress", t.get("CaseAddress"),
                                "ReportTime", t.get("ReportTime"), "TaskFlowType", f.get("TaskFlowType"),
                                "BackOperatorState", "1".equals(f.get("BackOperatorState")) ? 1 : 0));
                }
                return ok(json(out));
            }
            case "getCaseDamageBillContent": {
                String caseNo = p.getOrDefault("caseno", "");
                List<Map<String, String>> ts = tasksOfCase(caseNo);
                if (ts.isEmpty()) return fail("案件" + caseNo + "不存在");
                Map<String, String> t = ts.get(0);
                String amount = t.getOrDefault("AuditMount", "0");
                Map<String, Object> info = obj("CarNum", t.get("CarNum"), "ReportTime", t.get("ReportTime"),
                        "GarageName", t.getOrDefault("GarageName", ""), "AuditMount", amount);
                return ok(json(obj("taskinfo", List.of(info), "repairitems", caseItems.getOrDefault(caseNo, List.of()),
                        "totalamount", amount)));
            }
            case "setBankAccountInfo": {
                Map<String, String> t = tasks.get(p.getOrDefault("taskid", ""));
                if (t == null) return fail("任务" + p.getOrDefault("taskid", "") + "不存在，银行账户信息未保存");
                for (String k : new String[]{"cardnum", "bankarea", "bankname", "accountname"}) t.put(k, p.getOrDefault(k, ""));
                return ok("银行账户信息已保存");
            }
            default:
                return null;
        }
    }

    private List<Map<String, String>> tasksOfCase(String caseNo) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> t : tasks.values()) if (t.get("CaseNo").equals(caseNo)) l.add(t);
        return l;
    }

    // ---------------------------------------------------------------- photo upload (multipart/form-data)
    private String upload(String contentType, byte[] body) throws IOException {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return fail("不是multipart请求");
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> text = new HashMap<>();
        List<Object[]> files = new ArrayList<>();   // {name, bytes}
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int hdrEnd = indexOf(body, crlf2, start);
            int next = hdrEnd < 0 ? -1 : indexOf(body, delim, hdrEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, hdrEnd - start, U);
            byte[] content = Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2));
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher nm = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
            if (fn.find()) files.add(new Object[]{fn.group(1), content});
            else if (nm.find()) text.put(nm.group(1), new String(content, U));
            pos = next;
        }
        String taskId = text.getOrDefault("TaskID", "");
        synchronized (this) {
            if (!tasks.containsKey(taskId)) return fail("任务" + taskId + "不存在，文件未保存");
            if (files.isEmpty()) return fail("没有收到文件");
            File dir = new File(new File(dataDir, safe(taskId)), safe(text.getOrDefault("TaskFlowType", "")));
            dir.mkdirs();
            for (Object[] f : files) {
                String n = (String) f[0];
                n = safe(n.substring(Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\')) + 1));
                File out = new File(dir, n.isEmpty() ? "upload.jpg" : n);
                Files.write(out.toPath(), (byte[]) f[1]);
                uploads.add(out);
            }
        }
        return ok("OK");
    }

    private static String safe(String s) {
        String r = s.replaceAll("[/\\\\:]", "_").replace("..", "_");
        return r.isEmpty() ? "_" : r;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- storefront page
    private String storesPage() throws IOException {
        File f = findStores();
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>门店查询</title></head>"
                + "<body><h3>合作门店</h3><ul>\n");
        int n = 0;
        if (f != null) for (String line : Files.readAllLines(f.toPath(), U)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] c = (line + "||").split("\\|", -1);
            h.append("<li><b>").append(esc(c[0].trim())).append("</b><br>地址：").append(esc(c[1].trim()))
                    .append("<br>电话：").append(esc(c[2].trim())).append("</li>\n");
            n++;
        }
        if (n == 0) h.append("<li>暂无门店信息</li>\n");
        return h.append("</ul></body></html>\n").toString();
    }

    /** stubs/backend/stores.txt, looked for above the working dir and above this class's location. */
    private static File findStores() {
        List<File> roots = new ArrayList<>();
        roots.add(new File(System.getProperty("user.dir")).getAbsoluteFile());
        try {
            roots.add(new File(BackEnd.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsoluteFile());
        } catch (Exception ignored) { /* source launch: no class location */ }
        for (File r : roots)
            for (File d = r; d != null; d = d.getParentFile()) {
                File f = new File(d, "stubs/backend/stores.txt");
                if (f.isFile()) return f;
                if (d.getName().equals("backend") && new File(d, "stores.txt").isFile()) return new File(d, "stores.txt");
            }
        return null;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- app update
    private synchronized String versionCheck(String module, String version, String host) {
        String[] v = versions.get(module);
        return v != null && compareVersions(v[0], version) > 0 ? "http://" + host + "/download/" + v[1] : "latest version";
    }

    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(part(x, i), part(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static long part(String[] p, int i) {
        try { return i < p.length ? Long.parseLong(p[i].replaceAll("\\D", "")) : 0; } catch (NumberFormatException e) { return 0; }
    }

    private synchronized String publish(Map<String, String> p, byte[] body) {
        String module = p.getOrDefault("modulename", ""), version = p.getOrDefault("versionid", ""), file = p.getOrDefault("file", "");
        if (module.isEmpty() || version.isEmpty() || file.isEmpty() || !file.equals(safe(file))) return fail("需要modulename、versionid和file");
        versions.put(module, new String[]{version, file});
        downloads.put(file, body);
        return ok("已发布" + module + " " + version);
    }

    // ---------------------------------------------------------------- back office
    private synchronized String admin(String name, Map<String, String> p) throws IOException {
        switch (name) {
            case "closeCase": {
                String caseNo = p.getOrDefault("caseno", "");
                List<Map<String, String>> ts = tasksOfCase(caseNo);
                if (ts.isEmpty()) return fail("案件" + caseNo + "不存在");
                String amount = p.getOrDefault("auditmount", "0");
                List<Object> items = new ArrayList<>();
                Object parsed = new Json(p.getOrDefault("items", "[]")).value();
                if (!(parsed instanceof List)) return fail("items应为JSON数组");
                for (Object o : (List<?>) parsed) {
                    Map<?, ?> m = (Map<?, ?>) o;
                    Object type = m.get("ItemType");
                    items.add(obj("ItemType", (int) Double.parseDouble(String.valueOf(type)), "ItemName", String.valueOf(m.get("ItemName")),
                            "ItemPrice", m.get("ItemPrice"), "ItemCount", m.get("ItemCount")));
                }
                for (Map<String, String> t : ts) {
                    t.put("GarageName", p.getOrDefault("garagename", ""));
                    t.put("AuditMount", amount);
                    for (Map<String, String> f : flows.values())
                        if (t.get("TaskID").equals(f.get("TaskID"))) f.put("BackOperatorState", "1");
                }
                caseItems.put(caseNo, items);
                return ok("案件" + caseNo + "已结案");
            }
            case "push": {
                String user = p.getOrDefault("userid", "");
                SocketAddress a = pushAddr.get(user);
                if (a == null) return fail("用户" + user + "未注册推送");
                String seq = String.valueOf(nextSeq++);
                String content = json(obj("action", "createtask", "taskid", p.getOrDefault("taskid", "")));
                byte[] b = json(obj("CommandType", "REQUEST", "Command", "PUSH",
                        "Params", obj("UserID", user, "SeqNum", seq, "Content", content))).getBytes(U);
                udp.send(new DatagramPacket(b, b.length, a));
                return ok(seq);
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- UDP push server
    private void udpLoop() {
        byte[] buf = new byte[4096];
        while (!udp.isClosed()) {
            DatagramPacket pk = new DatagramPacket(buf, buf.length);
            try { udp.receive(pk); } catch (IOException e) { break; }
            try {
                onDatagram(new String(pk.getData(), 0, pk.getLength(), U), pk.getSocketAddress());
            } catch (Exception e) {
                if (verbose) System.out.println("bad datagram: " + e);
            }
        }
    }

    private void onDatagram(String s, SocketAddress from) throws IOException {
        if (verbose) System.out.println("udp " + from + " " + s);
        Map<?, ?> m = (Map<?, ?>) new Json(s).value();
        Object prm = m.get("Params");
        Map<?, ?> params = prm instanceof Map ? (Map<?, ?>) prm : Map.of();
        String user = String.valueOf(params.get("UserID"));
        String type = String.valueOf(m.get("CommandType")), cmd = String.valueOf(m.get("Command"));
        if (type.equals("REQUEST") && cmd.equals("REGISTER")) {
            synchronized (this) { pushAddr.put(user, from); }
            byte[] b = json(obj("CommandType", "RESPONSE", "Command", "REGISTER", "Status", "200",
                    "Params", obj("KeepAliveSeconds", KEEP_ALIVE_SECONDS))).getBytes(U);
            udp.send(new DatagramPacket(b, b.length, from));
        } else if (type.equals("RESPONSE") && cmd.equals("PUSH")) {
            synchronized (this) { acked.computeIfAbsent(user, k -> new ArrayList<>()).add(String.valueOf(params.get("SeqNum"))); }
        }
    }

    // ---------------------------------------------------------------- tiny JSON
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                b.append(b.length() == 0 ? "{" : ",").append(quote(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof Collection) {
            for (Object e : (Collection<?>) o) b.append(b.length() == 0 ? "[" : ",").append(json(e));
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        return quote(o.toString());
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(c == '\n' ? "\\n" : c == '\r' ? "\\r" : c == '\t' ? "\\t" : String.format("\\u%04x", (int) c));
            else b.append(c);
        return b.append('"').toString();
    }

    /** Minimal parser: objects become maps, arrays lists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;
        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                char close = c == '{' ? '}' : ']';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == close) { i++; return c == '{' ? m : l; }
                while (true) {
                    if (c == '[') l.add(value());
                    else {
                        String k = (String) value();
                        ws();
                        if (s.charAt(i++) != ':') throw new IllegalArgumentException("':' expected at " + i);
                        m.put(k, value());
                    }
                    ws();
                    if (s.charAt(i++) == close) return c == '{' ? m : l;
                }
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; ; ) {
                    char d = s.charAt(i++);
                    if (d == '"') return b.toString();
                    if (d != '\\') { b.append(d); continue; }
                    char e = s.charAt(i++);
                    if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    else b.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                }
            }
            int st = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String w = s.substring(st, i);
            if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
            if (w.equals("null")) return null;
            return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }
}

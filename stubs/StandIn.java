// Stand-in for the outside services (WeChat sign-in API, WeChat Pay, HuiFu, the payIp mobile-app pay service, Doubao chat completions, SMS, iFlytek LFASR/IAT/TTS, MinIO) for local runs and tests.
// Run: java stubs/StandIn.java <workdir>  (workdir holds standin.p12 and merchant_key.pem; stubs/run.sh makes them)
// HTTPS :443 api.weixin.qq.com + api.huifu.com | HTTP :18080 WeChat Pay, payIp, Doubao, SMS, LFASR | WS :18081 IAT, TTS | S3 :19000 MinIO

import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;

/**
 * Runs four local servers in place of the outside services. An HTTPS server handles the WeChat and
 * HuiFu APIs, an HTTP server handles the rest of the JSON APIs, an S3-style server stores objects,
 * and a hand-written websocket server handles IAT and TTS. Ids and values are mostly SHA-256
 * digests of request fields, so the same input yields the same answer. Tokens, orders, uploads and
 * objects live only in the static maps and are lost when the process exits.
 */
public class StandIn {
    static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;
    static final Set<String> wxTokens = ConcurrentHashMap.newKeySet();          // access tokens issued
    static final Map<String, Map<String, Object>> wxOrders = new ConcurrentHashMap<>(); // out_trade_no -> order body
    static final Map<String, byte[]> lfasrFiles = new ConcurrentHashMap<>();   // orderId -> uploaded bytes
    static final Map<String, Map<String, S3Obj>> buckets = new ConcurrentHashMap<>();
    static final Map<String, Map<Integer, byte[]>> s3Uploads = new ConcurrentHashMap<>(); // uploadId -> parts
    static final AtomicLong seq = new AtomicLong();
    static PublicKey merchantKey;

    record Resp(int status, String type, byte[] body, Map<String, String> headers) {}
    record S3Obj(byte[] data, String type) {}

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "target/stubs");
        RSAPrivateCrtKey mk = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem(dir.resolve("merchant_key.pem"))));
        merchantKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(mk.getModulus(), mk.getPublicExponent()));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("standin.p12"))) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serve(https, StandIn::weixinAndHuifu);
        serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0), StandIn::plain);
        serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 19000), 0), StandIn::s3);
        ServerSocket ws = new ServerSocket(18081, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> { while (true) { try { Socket s = ws.accept(); new Thread(() -> websocket(s)).start(); } catch (IOException e) { return; } } }).start();
        System.out.println("stand-in ready: https 443, http 18080, ws 18081, s3 19000");
    }

    interface Route { Resp answer(HttpExchange x, byte[] body) throws Exception; }

    static void serve(HttpServer server, Route route) {
        server.createContext("/", x -> {
            Resp r;
            try { r = route.answer(x, x.getRequestBody().readAllBytes()); }
            catch (Exception e) { e.printStackTrace(); r = json(500, m("error", String.valueOf(e))); }
            System.out.println(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + x.getRequestURI() + " -> " + r.status());
            r.headers().forEach((k, v) -> x.getResponseHeaders().set(k, v));
            if (r.type() != null) x.getResponseHeaders().set("Content-Type", r.type());
            boolean empty = r.body() == null || r.body().length == 0 || x.getRequestMethod().equals("HEAD");
            x.sendResponseHeaders(r.status(), empty ? -1 : r.body().length);
            if (!empty) x.getResponseBody().write(r.body());
            x.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    // ---------- api.weixin.qq.com and api.huifu.com (HTTPS :443)
    static Resp weixinAndHuifu(HttpExchange x, byte[] body) throws Exception {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        switch (path) {
            case "/cgi-bin/stable_token": {
                Map<String, Object> b = obj(body);
                if (!"client_credential".equals(b.get("grant_type")) || b.get("appid") == null || b.get("secret") == null)
                    return json(m("errcode", 40013, "errmsg", "invalid appid"));
                // Any appid and secret are accepted, and tokens stay valid for as long as the
                // process runs. WeChat rejects a wrong secret and lets a token lapse after
                // expires_in seconds.
                String token = hex(sha256(b.get("appid") + ":" + UUID.randomUUID())).substring(0, 48);
                wxTokens.add(token);
                return json(m("access_token", token, "expires_in", 7200));
            }
            case "/sns/jscode2session": {
                String code = q.get("js_code");
                if (code == null || code.isEmpty()) return json(m("errcode", 40029, "errmsg", "invalid code"));
                // A non-empty code is accepted any number of times, and the same code always gives
                // the same openid. Appid and secret are not read. WeChat accepts each code only
                // once.
                String h = hex(sha256(code));
                return json(m("openid", "o" + h.substring(0, 27), "session_key", b64(sha256("session:" + code)).substring(0, 24)));
            }
            case "/wxa/business/getuserphonenumber": {
                if (!wxTokens.contains(q.get("access_token"))) return json(m("errcode", 42001, "errmsg", "access_token expired"));
                Object code = obj(body).get("code");
                if (code == null) return json(m("errcode", 40029, "errmsg", "invalid code"));
                // The phone number is made up from the code's hash and always starts with 13. It
                // is not tied to any real user.
                String phone = "13" + String.format("%09d", new java.math.BigInteger(1, sha256(code.toString())).mod(java.math.BigInteger.valueOf(1_000_000_000L)));
                return json(m("errcode", 0, "errmsg", "ok", "phone_info", m("phoneNumber", phone, "purePhoneNumber", phone, "countryCode", "86")));
            }
            case "/wxa/getwxacodeunlimit": {
                if (!wxTokens.contains(q.get("access_token"))) return json(m("errcode", 42001, "errmsg", "access_token expired"));
                Object scene = obj(body).get("scene");
                if (scene == null) return json(m("errcode", 40169, "errmsg", "invalid scene"));
                // The image is a 16x16 block pattern taken from the scene's hash, not a code that
                // the WeChat client can scan.
                return new Resp(200, "image/png", png(scene.toString()), Map.of());
            }
            case "/v3/trade/payment/jspay", "/v2/trade/payment/jspay": {
                Map<String, Object> d = huifuData(body);
                if (d == null) return json(m("data", m("resp_code", "10000000", "resp_desc", "sign or data missing")));
                String h = hex(sha256(d.get("req_seq_id") + "|" + d.get("trans_amt")));
                Map<String, Object> wx = d.get("wx_data") == null ? m() : obj(d.get("wx_data"));
                Map<String, Object> payInfo = m("appId", wx.get("sub_appid"), "timeStamp", String.valueOf(System.currentTimeMillis() / 1000),
                        "nonceStr", h.substring(32), "package", "prepay_id=wx" + h.substring(0, 32), "signType", "RSA", "paySign", b64(sha256("pay:" + h)));
                return json(m("data", m("resp_code", "00000100", "resp_desc", "下单成功", "req_date", d.get("req_date"), "req_seq_id", d.get("req_seq_id"),
                        "hf_seq_id", "00290TOP" + h.substring(0, 24), "huifu_id", d.get("huifu_id"), "trade_type", d.get("trade_type"),
                        "trans_amt", d.get("trans_amt"), "trans_stat", "P", "pay_info", toJson(payInfo)), "sign", b64(sha256(h))));
            }
            case "/v2/trade/acctpayment/pay": {
                Map<String, Object> d = huifuData(body);
                if (d == null) return json(m("data", m("resp_code", "10000000", "resp_desc", "sign or data missing")));
                return json(m("data", m("resp_code", "00000000", "resp_desc", "交易成功", "req_seq_id", d.get("req_seq_id"), "req_date", d.get("req_date"),
                        "out_huifu_id", d.get("out_huifu_id"), "ord_amt", d.get("ord_amt"), "acct_split_bunch", d.get("acct_split_bunch"),
                        "hf_seq_id", "00290TOP" + hex(sha256(String.valueOf(d.get("req_seq_id")))).substring(0, 24), "trans_stat", "S")));
            }
            case "/v2/merchant/busi/config", "/v2/merchant/busi/realname": {
                Map<String, Object> d = huifuData(body);
                if (d == null) return json(m("data", m("resp_code", "10000000", "resp_desc", "sign or data missing")));
                Map<String, Object> r = new LinkedHashMap<>(d);
                r.put("resp_code", "00000000");
                r.put("resp_desc", "成功");
                return json(m("data", r, "sign", b64(sha256(toJson(r)))));
            }
            case "/v2/supplementary/picture": {
                Map<String, byte[]> parts = multipart(x.getRequestHeaders().getFirst("Content-Type"), body);
                if (parts.get("data") == null || parts.get("file") == null) return json(m("data", m("resp_code", "10000000", "resp_desc", "data or file missing")));
                Map<String, Object> d = obj(parts.get("data"));
                String h = hex(sha256(parts.get("file")));
                String fileId = h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16) + "-" + h.substring(16, 20) + "-" + h.substring(20, 32);
                return json(m("data", m("resp_code", "00000000", "resp_desc", "成功", "req_seq_id", d.get("req_seq_id"), "req_date", d.get("req_date"),
                        "huifu_id", d.get("huifu_id"), "file_id", fileId)));
            }
            default:
                return json(404, m("errcode", 404, "errmsg", "no such api: " + path));
        }
    }

    // HuiFu request {sys_id, product_id, sign, data}: the data object, or null without a sign or data
    static Map<String, Object> huifuData(byte[] body) {
        Map<String, Object> b = obj(body);
        Object sign = b.get("sign");
        // The sign field is only checked for being present and non-empty, never verified against a
        // key. HuiFu verifies the RSA signature of each request.
        return sign == null || sign.toString().isEmpty() || b.get("data") == null ? null : obj(b.get("data"));
    }

    // ---------- WeChat Pay, payIp, Doubao, SMS, iFlytek LFASR (HTTP :18080)
    static Resp plain(HttpExchange x, byte[] body) throws Exception {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        if (path.equals("/v3/pay/transactions/jsapi") && x.getRequestMethod().equals("POST")) {
            // Only the request signature is checked. The serial_no, the timestamp's age and nonce
            // reuse are not checked. Replies carry no Wechatpay-Signature, Wechatpay-Timestamp,
            // Wechatpay-Nonce or Wechatpay-Serial headers, which WeChat Pay sends on its
            // responses.
            if (!wxPaySigned(x, body)) return json(401, m("code", "SIGN_ERROR", "message", "签名错误"));
            Map<String, Object> o = obj(body);
            if (o.get("out_trade_no") == null || o.get("mchid") == null || o.get("amount") == null || o.get("payer") == null)
                return json(400, m("code", "PARAM_ERROR", "message", "参数错误"));
            wxOrders.put(o.get("out_trade_no").toString(), o);
            return json(m("prepay_id", "wx" + hex(sha256(o.get("mchid") + "|" + o.get("out_trade_no"))).substring(0, 34)));
        }
        if (path.startsWith("/v3/pay/transactions/out-trade-no/") && x.getRequestMethod().equals("GET")) {
            if (!wxPaySigned(x, body)) return json(401, m("code", "SIGN_ERROR", "message", "签名错误"));
            String no = path.substring(path.lastIndexOf('/') + 1);
            Map<String, Object> o = wxOrders.get(no);
            if (o == null || !String.valueOf(o.get("mchid")).equals(q.get("mchid"))) return json(404, m("code", "ORDER_NOT_EXIST", "message", "订单不存在"));
            // The order is always reported as NOTPAY. The stub never marks an order paid and never
            // sends a payment notification.
            return json(m("appid", o.get("appid"), "mchid", o.get("mchid"), "out_trade_no", no, "trade_state", "NOTPAY",
                    "trade_state_desc", "订单未支付", "amount", o.get("amount")));
        }
        switch (path) {
            case "/mobileApp/hf/pay":
                return json(m("code", 200, "message", "success", "data", obj(body)));
            case "/api/v3/chat/completions": {
                String auth = x.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ")) return json(401, m("error", m("code", "AuthenticationError", "message", "missing api key")));
                Map<String, Object> o = obj(body);
                List<String> texts = new ArrayList<>();
                for (Object msg : (List<?>) o.get("messages")) texts.add(content(((Map<?, ?>) msg).get("content")));
                // The reply comes from the pattern rule in doubao, not from a model. The response
                // has no usage block with token counts.
                String reply = doubao(texts);
                return json(m("id", "chat-" + seq.incrementAndGet(), "object", "chat.completion", "created", System.currentTimeMillis() / 1000, "model", o.get("model"),
                        "choices", List.of(m("index", 0, "finish_reason", "stop", "message", m("role", "assistant", "content", reply)))));
            }
            case "/sms/send": {
                Map<String, Object> o = obj(body);
                String phone = String.valueOf(o.get("phone"));
                if (!phone.matches("1\\d{10}") || o.get("code") == null)
                    return json(400, m("code", "isv.MOBILE_NUMBER_ILLEGAL", "message", "invalid phone or code"));
                System.out.println("SMS to " + phone + ": " + o.get("code"));
                // No SMS is sent; the code is only printed to standard output. Any code value is
                // accepted.
                return json(m("code", "OK", "message", "OK", "phone", phone, "bizId", hex(sha256(phone + "|" + o.get("code") + "|" + seq.incrementAndGet())).substring(0, 20)));
            }
            case "/v2/api/upload": {
                String orderId = "DKHJQ" + hex(sha256(body)).substring(0, 12) + seq.incrementAndGet();
                lfasrFiles.put(orderId, body);
                return json(m("code", "000000", "descInfo", "success", "content", m("orderId", orderId, "taskEstimateTime", 0)));
            }
            case "/v2/api/getResult": {
                byte[] audio = lfasrFiles.get(q.get("orderId"));
                if (audio == null) return json(m("code", "26600", "descInfo", "order not found"));
                // The transcript is just the uploaded bytes decoded as UTF-8 text. Status 4 (done)
                // is reported on the first query, and the signature parameters of either call are
                // never checked.
                Map<String, Object> best = m("st", m("bg", "0", "ed", "0", "rt", List.of(m("ws", List.of(m("cw", List.of(m("w", new String(audio, UTF8), "wp", "n"))))))));
                Map<String, Object> result = m("lattice2", List.of(m("lid", "0", "begin", "0", "end", "0", "json_1best", toJson(best))));
                return json(m("code", "000000", "descInfo", "success", "content", m("orderInfo", m("orderId", q.get("orderId"), "status", 4, "failType", 0),
                        "orderResult", toJson(result))));
            }
            default:
                return json(404, m("code", 404, "message", "no such api: " + path));
        }
    }

    // WeChat Pay v3 request signature: SHA256withRSA over "METHOD\nURI\ntimestamp\nnonce\nbody\n" with the merchant key
    static boolean wxPaySigned(HttpExchange x, byte[] body) throws Exception {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("WECHATPAY2-SHA256-RSA2048 ")) return false;
        Map<String, String> f = new HashMap<>();
        Matcher mm = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
        while (mm.find()) f.put(mm.group(1), mm.group(2));
        if (f.get("signature") == null || f.get("mchid") == null || f.get("serial_no") == null) return false;
        URI u = x.getRequestURI();
        String msg = x.getRequestMethod() + "\n" + u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery()) + "\n"
                + f.get("timestamp") + "\n" + f.get("nonce_str") + "\n" + new String(body, UTF8) + "\n";
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(merchantKey);
        s.update(msg.getBytes(UTF8));
        try { return s.verify(Base64.getDecoder().decode(f.get("signature"))); } catch (IllegalArgumentException | SignatureException e) { return false; }
    }

    // Doubao rule: reply with the first answer the prompt offers (a 【…】 choice, else the word after 回答/回复 ending at 或 or punctuation); if none is offered, the first 50 characters of the longest message.
    static String doubao(List<String> texts) {
        String all = String.join("\n", texts);
        Matcher m = Pattern.compile("【[^】]+】").matcher(all);
        if (m.find()) return m.group();
        m = Pattern.compile("(?:回答|回复)([A-Za-z]+|[^\\s，。；、：？,.;:?和或]{1,4}?)(?=或|，|。|；|,|\\.|;|$)", Pattern.MULTILINE).matcher(all);
        if (m.find()) return m.group(1);
        String longest = texts.stream().max(Comparator.comparingInt(String::length)).orElse("");
        return longest.length() > 50 ? longest.substring(0, 50) : longest;
    }

    static String content(Object c) {  // chat message content: a string or a list of {type:text, text} parts
        if (c instanceof List<?> parts) { StringBuilder b = new StringBuilder(); for (Object p : parts) if (((Map<?, ?>) p).get("text") != null) b.append(((Map<?, ?>) p).get("text")); return b.toString(); }
        return c == null ? "" : c.toString();
    }

    // ---------- MinIO, S3 path style (HTTP :19000), no signature check
    static Resp s3(HttpExchange x, byte[] body) throws Exception {
        String[] p = x.getRequestURI().getPath().substring(1).split("/", 2);
        String bucket = p[0], key = p.length > 1 ? p[1] : "";
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        String method = x.getRequestMethod();
        Map<String, S3Obj> b = buckets.get(bucket);
        if (key.isEmpty()) {
            if (method.equals("PUT")) {
                if (b != null) return s3err(409, "BucketAlreadyOwnedByYou", bucket);
                buckets.put(bucket, new ConcurrentHashMap<>());
                return new Resp(200, null, null, Map.of("Location", "/" + bucket));
            }
            if (b == null) return s3err(404, "NoSuchBucket", bucket);
            if (q.containsKey("location")) return new Resp(200, "application/xml", xml("<LocationConstraint xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"></LocationConstraint>"), Map.of());
            // Any method other than PUT on an existing bucket gets an empty 200. A GET therefore
            // gets no object listing, unlike S3, which returns a ListBucketResult.
            return new Resp(200, null, null, Map.of());  // HEAD: bucket exists
        }
        if (b == null) return s3err(404, "NoSuchBucket", bucket);
        if (method.equals("POST") && q.containsKey("uploads")) {  // multipart upload, used by the client above 5 MiB
            String id = hex(sha256(bucket + "/" + key + seq.incrementAndGet())).substring(0, 32);
            s3Uploads.put(id, new ConcurrentSkipListMap<>());
            return new Resp(200, "application/xml", xml("<InitiateMultipartUploadResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>"), Map.of());
        }
        if (method.equals("PUT") && q.containsKey("uploadId")) {
            s3Uploads.get(q.get("uploadId")).put(Integer.parseInt(q.get("partNumber")), body);
            return new Resp(200, null, null, Map.of("ETag", etag(body)));
        }
        if (method.equals("POST") && q.containsKey("uploadId")) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] part : s3Uploads.remove(q.get("uploadId")).values()) all.write(part);
            b.put(key, new S3Obj(all.toByteArray(), "application/octet-stream"));
            // The ETag is the MD5 of the joined bytes. S3 gives multipart objects the MD5 of the
            // part digests followed by a dash and the part count.
            return new Resp(200, "application/xml", xml("<CompleteMultipartUploadResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Location>/" + bucket + "/" + key + "</Location><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><ETag>" + etag(all.toByteArray()) + "</ETag></CompleteMultipartUploadResult>"), Map.of());
        }
        if (method.equals("PUT")) {
            String type = x.getRequestHeaders().getFirst("Content-Type");
            b.put(key, new S3Obj(body, type == null ? "application/octet-stream" : type));
            return new Resp(200, null, null, Map.of("ETag", etag(body)));
        }
        S3Obj o = b.get(key);
        if (o == null) return s3err(404, "NoSuchKey", bucket + "/" + key);
        // DELETE and any other method also reach this read. A delete therefore returns the object
        // and removes nothing, unlike S3, which removes it and answers 204.
        return new Resp(200, o.type(), o.data(), Map.of("ETag", etag(o.data()), "Content-Length", String.valueOf(o.data().length)));  // GET or HEAD
    }

    static String etag(byte[] data) throws Exception { return "\"" + hex(MessageDigest.getInstance("MD5").digest(data)) + "\""; }

    static byte[] xml(String s) { return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + s).getBytes(UTF8); }

    static Resp s3err(int status, String code, String resource) {
        return new Resp(status, "application/xml", xml("<Error><Code>" + code + "</Code><Message>" + code + "</Message><Resource>/" + resource
                + "</Resource><RequestId>" + seq.incrementAndGet() + "</RequestId><HostId>stand-in</HostId></Error>"), Map.of());
    }

    // ---------- iFlytek IAT and TTS websocket (:18081), minimal RFC 6455 server
    static void websocket(Socket s) {
        try (s) {
            s.setSoTimeout(60_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            URI target = URI.create(line(in).split(" ")[1]);
            Map<String, String> h = new HashMap<>();
            for (String l; !(l = line(in)).isEmpty(); ) h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
            Map<String, String> q = query(target.getRawQuery());
            String path = target.getPath();
            System.out.println("WS " + path + " -> " + (h.get("sec-websocket-key") == null || q.get("authorization") == null ? 401 : 101));
            // The authorization and date parameters are only checked for being present. Their HMAC
            // signature and the request age are not verified.
            if (h.get("sec-websocket-key") == null || q.get("authorization") == null || q.get("date") == null || !(path.equals("/v2/iat") || path.equals("/v2/tts"))) {
                out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(UTF8));
                return;
            }
            String accept = b64(MessageDigest.getInstance("SHA-1").digest((h.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(UTF8)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(UTF8));
            out.flush();
            ByteArrayOutputStream audio = new ByteArrayOutputStream();
            String sid = "stand-in-" + seq.incrementAndGet();
            boolean closing = false;
            for (String msg; (msg = frame(in, out)) != null; ) {
                Map<String, Object> data = obj(obj(msg).get("data"));
                if (path.equals("/v2/iat")) {
                    if (data.get("audio") != null) audio.write(Base64.getDecoder().decode(data.get("audio").toString()));
                    if (!"2".equals(String.valueOf(data.get("status")))) continue;
                    // The recognised text is the received audio bytes decoded as UTF-8, not speech
                    // recognition. A client can send text encoded as Base64 audio and get that
                    // text back.
                    Map<String, Object> result = m("sn", 1, "ls", true, "bg", 0, "ed", 0, "ws", List.of(m("bg", 0, "cw", List.of(m("sc", 0, "w", audio.toString(UTF8))))));
                    send(out, 1, toJson(m("code", 0, "message", "success", "sid", sid, "data", m("status", 2, "result", result))).getBytes(UTF8));
                } else {
                    byte[] text = Base64.getDecoder().decode(String.valueOf(data.get("text")));
                    // The returned audio is the request's text bytes echoed back, not synthesised
                    // speech. The ced field holds their byte count.
                    send(out, 1, toJson(m("code", 0, "message", "success", "sid", sid, "data", m("status", 2, "ced", String.valueOf(text.length), "audio", b64(text)))).getBytes(UTF8));
                }
                send(out, 8, new byte[]{3, (byte) 0xE8});  // close 1000, then wait for the client's close
                closing = true;
            }
            if (!closing) send(out, 8, new byte[]{3, (byte) 0xE8});
        } catch (Exception e) {
            System.out.println("WS error: " + e);
        }
    }

    // next text message (joins continuation frames, answers pings); null once a close frame or EOF arrives
    static String frame(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        while (true) {
            int b0 = in.read(), b1 = in.read();
            if (b0 < 0 || b1 < 0) return null;
            long len = b1 & 0x7F;
            if (len == 126) len = (in.read() << 8) | in.read();
            else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | in.read(); }
            byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
            byte[] p = in.readNBytes((int) len);
            if (mask != null) for (int i = 0; i < p.length; i++) p[i] ^= mask[i % 4];
            int op = b0 & 0x0F;
            if (op == 8) return null;
            if (op == 9) { send(out, 10, p); continue; }
            if (op == 10) continue;
            msg.write(p);
            if ((b0 & 0x80) != 0) return msg.toString(UTF8);
        }
    }

    static synchronized void send(OutputStream out, int op, byte[] p) throws IOException {
        out.write(0x80 | op);
        if (p.length < 126) out.write(p.length);
        else if (p.length < 65536) { out.write(126); out.write(p.length >> 8); out.write(p.length & 0xFF); }
        else { out.write(127); for (int i = 7; i >= 0; i--) out.write((int) (((long) p.length >> (8 * i)) & 0xFF)); }
        out.write(p);
        out.flush();
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) { if (c < 0) throw new EOFException(); if (c != '\r') b.write(c); }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    // ---------- helpers: JSON, query strings, multipart, hashes, PNG
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static Resp json(Object o) { return json(200, o); }

    static Resp json(int status, Object o) { return new Resp(status, "application/json; charset=UTF-8", toJson(o).getBytes(UTF8), Map.of()); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {  // bytes, a JSON string or a parsed object -> Map (empty when absent)
        if (o instanceof byte[] b) o = new String(b, UTF8);
        if (o instanceof String s) o = s.isBlank() ? null : new Json(s).value();
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    static String toJson(Object o) { StringBuilder b = new StringBuilder(); write(b, o); return b.toString(); }

    static void write(StringBuilder b, Object o) {
        if (o == null) b.append("null");
        else if (o instanceof Map<?, ?> mp) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : mp.entrySet()) { b.append(sep); sep = ","; write(b, String.valueOf(e.getKey())); b.append(':'); write(b, e.getValue()); }
            b.append('}');
        } else if (o instanceof Collection<?> c) {
            b.append('[');
            String sep = "";
            for (Object e : c) { b.append(sep); sep = ","; write(b, e); }
            b.append(']');
        } else if (o instanceof Number || o instanceof Boolean) b.append(o);
        else {
            b.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    static final class Json {  // minimal JSON reader: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> BigDecimal
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> r = new LinkedHashMap<>();
                ws();
                if (s.charAt(i) == '}') { i++; return r; }
                do { ws(); String k = string(); ws(); i++; r.put(k, value()); ws(); } while (s.charAt(i++) == ',');
                return r;
            }
            if (c == '[') {
                i++;
                List<Object> r = new ArrayList<>();
                ws();
                if (s.charAt(i) == ']') { i++; return r; }
                do { r.add(value()); ws(); } while (s.charAt(i++) == ',');
                return r;
            }
            if (c == '"') return string();
            int st = i;
            while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String w = s.substring(st, i);
            return switch (w) { case "true" -> true; case "false" -> false; case "null" -> null; default -> new BigDecimal(w); };
        }

        String string() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                switch (c) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(c);
                }
            }
            return b.toString();
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> r = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            r.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF8));
        }
        return r;
    }

    static Map<String, byte[]> multipart(String contentType, byte[] body) {  // form field name -> part bytes
        Map<String, byte[]> r = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!bm.find()) return r;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(bm.group(1)))) {
            int sep = part.indexOf("\r\n\r\n");
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(sep < 0 ? "" : part.substring(0, sep));
            if (!nm.find()) continue;
            String data = part.substring(sep + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            r.put(nm.group(1), data.getBytes(StandardCharsets.ISO_8859_1));
        }
        return r;
    }

    static byte[] sha256(Object o) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(o instanceof byte[] b ? b : String.valueOf(o).getBytes(UTF8));
    }

    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }

    static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    static byte[] pem(Path p) throws IOException {
        return Base64.getMimeDecoder().decode(Files.readString(p).replaceAll("-----[A-Z ]+-----", ""));
    }

    static byte[] png(String scene) throws Exception {  // 16x16 modules of 8 px from SHA-256 of the scene
        byte[] bits = sha256(scene);
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < 128; y++)
            for (int x = 0; x < 128; x++) {
                int n = (y / 8) * 16 + x / 8;
                img.setRGB(x, y, ((bits[n / 8] >> (n % 8)) & 1) == 1 ? 0x000000 : 0xFFFFFF);
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}

/*
 * Backend stand-in: a small working replacement for the app's ASP.NET backend (the ".ashx" handlers on the
 * fake *.example host names, XML replies) and for the insurer MeCubro's JSON API (SeguroMovimientos).
 * JDK only; run from the repository root with
 *
 *     java stubs/backend/Backend.java            (optional argument: the stubs/backend directory)
 *
 * It listens with HTTPS on 127.0.0.1:443 (-Dport=N to change) and, best effort, plain HTTP on 127.0.0.1:80 for the
 * list thumbnails the app loads as "http://" + FotoMiniatura. Every path is served on every host name (routing on
 * the path only). A request's parameters come in its query or in a form body (optionally followed by the raw xml=
 * field); the password (clave) only in a form body, as the account requests send it. Reference data comes from stubs/backend/data.txt; everything the app sends (accounts, ratings,
 * availability, photos, coupon requests, push keys, usage log, payment results) is kept in memory only.
 * At start, if stubs/backend/keys/server.p12 is missing, keytool makes a key pair whose SAN lists every name in
 * stubs/hosts, plus a trust store keys/truststore.p12 (PKCS12, password changeit) for -Djavax.net.ssl.trustStore.
 *
 * Plans are paid: this is also their billing side and it answers "unpaid". A technician on plan 1 (Oro) or 2 (Plata)
 * has an expiry (FechaCaduca) that is not in the future and a pending payment (Estado PE) until a payment result
 * arrives: any GET whose query has eventId=approved and xCuenta=<account> (the URL WebComponente hands back and the
 * app then GETs) marks that account's pending payments paid (PA) and moves FechaCaduca 6 months ahead.
 * Plan 3 (Bronce) is free and has no expiry.
 */

import com.sun.net.httpserver.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;

public class Backend {
    static final String PHOTO_PATH = "www.stand.example/oficios.example/tallerapp.example/servicio-hogar.example/fotos/";
    static final String THUMB_PATH = "www.stand.example/fotos/min/";
    static final String IMG_URL = "https://www.stand.example/img/";
    static final String NO_EXPIRY = "31/12/2099 23:59:59";
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    static final String[] DAYS = {"Lunes", "Martes", "Miercoles", "Jueves", "Viernes", "Sabado", "Domingo"};
    static final Object LOCK = new Object();

    // reference data, rows of data.txt without the section name
    static final List<String[]> provs = new ArrayList<>(), locs = new ArrayList<>(), rubros = new ArrayList<>(),
            plans = new ArrayList<>(), cats = new ArrayList<>(), notifs = new ArrayList<>(), movs = new ArrayList<>(),
            sorteos = new ArrayList<>();
    static final Map<String, String[]> descs = new LinkedHashMap<>();
    static final Map<String, Integer> stock = new HashMap<>();
    // state
    static final Map<Integer, Acc> accs = new TreeMap<>();
    static final List<Rating> ratings = new ArrayList<>();
    static final List<Pago> pagos = new ArrayList<>();
    static final List<Map<String, String>> bitacora = new ArrayList<>(), canjes = new ArrayList<>(),
            recordatorios = new ArrayList<>(), eventosPago = new ArrayList<>();
    static final Map<String, byte[]> photos = new HashMap<>();
    static int nextNumero = 1, nextDisp = 1, nextPago = 1, nextRating = 1, nextCanje = 1, photoSeq = 0;

    static class Acc {
        int numero, tipo;                         // tipo 1 client, 2 technician
        final Map<String, String> f = new HashMap<>(); // fields under the XML tag names the app reads
        List<String[]> mats = new ArrayList<>();  // {Rubro, RubroNombre, MatriculaRubro}
        Map<String, String> disp;                 // availability block (tag -> value), null = none yet
        LocalDateTime alta = LocalDateTime.now(), caduca;
        String pushKey;
    }
    static class Rating { int numero, tecnico, cliente, punt; String comentario, fecha, clienteNombre; }
    static class Pago { int numero, cuenta; String fecha, detalle, importe, estado; }
    record Resp(int code, String type, byte[] data) {}

    // ------------------------------------------------------------------ start
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args.length > 0 ? args[0] : "stubs/backend").toAbsolutePath().normalize();
        int port = Integer.getInteger("port", 443);
        load(base.resolve("data.txt"));
        SSLContext ssl = keys(base);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", Backend::handle);
        s.setExecutor(Executors.newFixedThreadPool(8));
        s.start();
        try {
            HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
            h.createContext("/", Backend::handle);
            h.setExecutor(Executors.newFixedThreadPool(2));
            h.start();
        } catch (IOException e) {
            System.out.println("note: plain http on 127.0.0.1:80 not available (" + e.getMessage() + "); list thumbnails will not load");
        }
        System.out.println("backend ready on " + port);
    }

    static SSLContext keys(Path base) throws Exception {
        Path dir = base.resolve("keys"), ks = dir.resolve("server.p12"), ts = dir.resolve("truststore.p12");
        Files.createDirectories(dir);
        String kt = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        if (!Files.exists(ks)) {
            Files.deleteIfExists(ts);
            Set<String> names = new LinkedHashSet<>(List.of("localhost"));
            Path hosts = base.getParent().resolve("hosts");
            if (Files.exists(hosts)) for (String line : Files.readAllLines(hosts)) {
                String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
                for (int i = 1; i < w.length; i++) names.add(w[i].toLowerCase());
            }
            StringBuilder san = new StringBuilder("SAN=");
            for (String n : names) san.append("dns:").append(n).append(',');
            san.append("ip:127.0.0.1");
            run(kt, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=www.servicio.example, O=Backend stand-in", "-ext", san.toString(), "-keystore", ks.toString(),
                    "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
        }
        if (!Files.exists(ts)) {
            Path crt = dir.resolve("server.crt");
            run(kt, "-exportcert", "-rfc", "-alias", "server", "-keystore", ks.toString(), "-storepass", "changeit", "-file", crt.toString());
            run(kt, "-importcert", "-noprompt", "-alias", "server", "-file", crt.toString(), "-keystore", ts.toString(),
                    "-storetype", "PKCS12", "-storepass", "changeit");
        }
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { k.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, "changeit".toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }

    static void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] all = line.split("\\|", -1), r = Arrays.copyOfRange(all, 1, all.length);
            switch (all[0]) {
                case "prov" -> provs.add(r);
                case "loc" -> locs.add(r);
                case "rubro" -> rubros.add(r);
                case "plan" -> plans.add(r);
                case "cat" -> cats.add(r);
                case "notif" -> notifs.add(r);
                case "sorteo" -> sorteos.add(r);
                case "mov" -> movs.add(r);
                case "desc" -> { descs.put(r[0], r); stock.put(r[0], intv(r[15])); }
                case "cuenta" -> seedAccount(r);
                case "rating" -> addRating(intv(r[0]), intv(r[1]), r[2], r[3]).fecha = r[4];
                default -> System.out.println("data.txt: unknown section " + all[0]);
            }
        }
    }

    static void seedAccount(String[] r) {
        Acc a = new Acc();
        for (String kv : r) {
            int i = kv.indexOf('=');
            String k = kv.substring(0, i), v = kv.substring(i + 1);
            switch (k) {
                case "Numero" -> a.numero = intv(v);
                case "Tipo" -> a.tipo = intv(v);
                case "Plan" -> {}
                case "Disponibilidad" -> {
                    String[] fl = v.split("/");
                    a.disp = new HashMap<>();
                    for (int d = 0; d < 7; d++) {
                        a.disp.put(DAYS[d] + "Manana", "" + fl[0].charAt(d));
                        a.disp.put(DAYS[d] + "Tarde", "" + fl[1].charAt(d));
                        a.disp.put(DAYS[d] + "MananaDesde", "08:00"); a.disp.put(DAYS[d] + "MananaHasta", "13:00");
                        a.disp.put(DAYS[d] + "TardeDesde", "14:00"); a.disp.put(DAYS[d] + "TardeHasta", "20:00");
                    }
                    a.disp.put("Numero", "" + nextDisp++);
                }
                case "Matriculas" -> { for (String m : v.split(";")) a.mats.add(Arrays.copyOf(m.split(":", -1), 3)); }
                default -> a.f.put(k, v);
            }
        }
        if (a.tipo == 2 && !a.f.containsKey("Foto")) {
            a.f.put("Foto", "t" + a.numero + ".jpg");   // generated solid-colour photo
        }
        a.alta = LocalDateTime.now().minusMonths(8);
        accs.put(a.numero, a);
        nextNumero = Math.max(nextNumero, a.numero + 1);
        for (String kv : r) if (kv.startsWith("Plan=")) setPlan(a, intv(kv.substring(5)));
    }

    // ------------------------------------------------------------------ HTTP plumbing
    static void handle(HttpExchange ex) throws IOException {
        Resp r;
        String path = ex.getRequestURI().getRawPath(), rq = ex.getRequestURI().getRawQuery();
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> q = query(rq);
            q.remove("clave");   // the password is read from a form body only, never from a URL that logs keep
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("application/x-www-form-urlencoded") && !body.startsWith("xml=")) {
                // form fields (a request's parameters), then optionally the raw xml= field as the app sends it
                int x = body.indexOf("&xml=");
                for (Map.Entry<String, String> f : query(x < 0 ? body : body.substring(0, x), true).entrySet()) q.putIfAbsent(f.getKey(), f.getValue());
                body = x < 0 ? "" : body.substring(x + 1);
            }
            String lp = dec(path, false).toLowerCase(Locale.ROOT);
            synchronized (LOCK) {
                r = route(ex.getRequestMethod(), lp, q, body, ex.getRequestHeaders());
            }
        } catch (Throwable t) {
            t.printStackTrace();
            r = new Resp(500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        }
        String qs = rq == null ? "" : "?" + rq;
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path
                + (qs.length() > 200 ? qs.substring(0, 200) + "..." : qs) + " -> " + r.code + " " + r.data.length + "b");
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.data.length == 0 ? -1 : r.data.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(r.data); }
    }

    /** Query keys case-insensitive; %xx decoded; '+' is a space only when the query is visibly URL-encoded. */
    static Map<String, String> query(String raw) {
        return query(raw, raw != null && (raw.toLowerCase(Locale.ROOT).contains("%40") || raw.toLowerCase(Locale.ROOT).contains("%2b")));  // URLEncoder/Uri.encode'd mail or '+'
    }

    /** Form fields: '+' is a space in a form body (plus true). */
    static Map<String, String> query(String raw, boolean plus) {
        Map<String, String> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            String k = dec(i < 0 ? p : p.substring(0, i), plus), v = i < 0 ? "" : dec(p.substring(i + 1), plus);
            m.putIfAbsent(k, v);
        }
        return m;
    }

    static String dec(String s, boolean plusIsSpace) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            byte c = in[i];
            if (c == '%' && i + 2 < in.length && hex(in[i + 1]) >= 0 && hex(in[i + 2]) >= 0) {
                b.write(hex(in[i + 1]) * 16 + hex(in[i + 2])); i += 2;
            } else if (c == '+' && plusIsSpace) b.write(' ');
            else b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    static int hex(byte c) { return Character.digit((char) c, 16); }

    static Resp route(String method, String p, Map<String, String> q, String body, Headers h) throws IOException {
        if (q.containsKey("eventId")) pagoEvento(q, p);
        if ((p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg")) && (p.startsWith("/img/") || p.contains("/fotos/")))
            return image(p);
        if (p.endsWith("/seguromovimientos/index.json")) return seguros(h);
        String e = p.substring(p.lastIndexOf('/', p.lastIndexOf('/') - 1) + 1);   // last two segments
        String xml = body.startsWith("xml=") ? body.substring(4) : body;
        if (xml.startsWith("%3C") || xml.startsWith("%3c")) xml = dec(xml, true);
        switch (e) {
            case "cuentas/validar.ashx": return validar(q);
            case "cuentas/crear.ashx": return crear(q);
            case "cuentas/modificar.ashx": return modificar(q, method.equals("POST") ? xml : null);
            case "cuentas/leerpornumero.ashx": return leerPorNumero(q);
            case "cuentas/fotodeperfil.ashx": return fotoDePerfil(xml);
            case "cuentas/recordarclave.ashx": return recordarClave(q);
            case "cuentas/actualizarclavepush.ashx": return clavePush(q);
            case "cuentas/tecnicosleerlista.ashx": return tecnicosLeerLista(q);
            case "cuentas/tecnicosmodificardisponibilidad.ashx": return disponibilidad(xml);
            case "cuentas/tecnicosresumendecuenta.ashx": return resumen(q);
            case "presupuestos/puntajes.ashx": return puntajes(q);
            case "presupuestos/puntuartecnico.ashx": return puntuar(q);
            case "descuentos/leerlista.ashx": return descuentos(q);
            case "descuentos/canjear.ashx": return canjear(q);
            case "notificaciones/notificacionesleerlista.ashx": return notificaciones(q);
            case "notificaciones/categoriasleerlista.ashx": return categorias();
            case "sorteos/leerlista.ashx": return sorteo();
            default:
        }
        switch (p.substring(p.lastIndexOf('/') + 1)) {
            case "provincias.ashx": return provincias();
            case "localidades.ashx": return localidades(q);
            case "tareastipo.ashx": return tareas(q);
            case "tecnicosplanes.ashx": return planes();
            case "bitacora.ashx": {
                Map<String, String> m = new LinkedHashMap<>(q);
                m.put("_fecha", LocalDateTime.now().format(DT));
                bitacora.add(m);
                return new Resp(200, "text/plain", new byte[0]);
            }
            default: return new Resp(200, "text/html; charset=utf-8", new byte[0]);   // web pages are not rebuilt
        }
    }

    // ------------------------------------------------------------------ XML helpers
    static Resp xml(CharSequence s) {
        return new Resp(200, "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + s).getBytes(StandardCharsets.UTF_8));
    }

    static StringBuilder x(StringBuilder sb, String tag, Object v) {
        String t = v == null ? "" : v.toString();
        return sb.append('<').append(tag).append('>').append(t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(tag).append('>');
    }

    /** Like a DataSet's XML, an account field with no value gets no element. */
    static void opt(StringBuilder sb, String tag, String v) { if (!v.isEmpty()) x(sb, tag, v); }

    /** Text of the first <tag>...</tag> in a leniently read document, or null. */
    static String tag(String s, String t) {
        Matcher m = Pattern.compile("<" + t + ">(.*?)</" + t + ">", Pattern.DOTALL).matcher(s);
        return m.find() ? m.group(1).trim() : null;
    }

    static Map<String, String> leaves(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        Matcher mt = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(s);
        while (mt.find()) m.put(mt.group(1), mt.group(2).trim());
        return m;
    }

    static int intv(String s) {
        try { return s == null ? 0 : (int) Math.round(Double.parseDouble(s.trim())); } catch (NumberFormatException e) { return 0; }
    }

    static double dbl(String s) {
        try { return s == null || s.isBlank() ? 0 : Double.parseDouble(s.trim().replace(',', '.')); } catch (NumberFormatException e) { return 0; }
    }

    static String clean(String v) { return v == null || v.trim().equalsIgnoreCase("null") ? "" : v.trim(); }

    static String g(Acc a, String k) { return a.f.getOrDefault(k, ""); }

    static String[] row(List<String[]> l, String id) {
        for (String[] r : l) if (r[0].equals(id)) return r;
        return null;
    }

    static String rubroNombre(String id) { String[] r = row(rubros, id); return r == null ? "" : r[1]; }

    static Acc byMail(String mail) {
        for (Acc a : accs.values()) if (!mail.isEmpty() && g(a, "Mail").equalsIgnoreCase(mail)) return a;
        return null;
    }

    static String now() { return LocalDateTime.now().format(DT); }

    // ------------------------------------------------------------------ accounts
    static final String[][] PARAMS = {
            {"Apellido", "Apellido"}, {"Nombre", "Nombre"}, {"RazonSocial", "RazonSocial"}, {"Direccion", "Direccion"},
            {"DireccionNumero", "DireccionNumero"}, {"Piso", "Piso"}, {"Departamento", "Departamento"},
            {"LocalidadNumero", "Localidad"}, {"Telefono", "Telefono"}, {"Celular", "Celular"}, {"Mail", "Mail"},
            {"Clave", "Clave"}, {"Empresa", "Empresa"}, {"Categoria", "Categoria"}, {"Latitud", "Latitud"},
            {"Longitud", "Longitud"}, {"Rubro", "Rubro"}, {"OtrosRubros", "OtrosRubros"}, {"web", "Web"},
            {"TipoDocumento", "TipoDocumento"}, {"CondIva", "CondIVA"}, {"NumeroDocumento", "NumeroDocumento"},
            {"Plan", "Plan"}, {"Descripcion", "Descripcion"}, {"RecibeInfo", "RecibeInfo"}, {"finaliza", "Paso"},
            {"seguro", "Seguro"}, {"seguronombre", "SeguroNombre"}, {"matricula", "Matricula"},
            {"matriculanumero", "MatriculaNumero"}, {"FNacimiento", "FNacimiento"}, {"facebookid", "FacebookId"},
            {"AndroidId", "AndroidId"}, {"RegistracionTipo", "RegistracionTipo"}};

    static void apply(Acc a, Map<String, String> q) {
        for (String[] pt : PARAMS) {
            if (!q.containsKey(pt[0])) continue;
            String v = clean(q.get(pt[0]));
            switch (pt[1]) {
                case "Mail", "Clave", "Paso" -> { if (!v.isEmpty()) a.f.put(pt[1], pt[1].equals("Mail") ? v.toLowerCase() : v); }
                case "Plan" -> { if (intv(v) > 0) setPlan(a, intv(v)); }
                default -> a.f.put(pt[1], v);
            }
        }
    }

    /** Billing side: a paid plan stays unpaid (expired, pending payment) until a payment result arrives. */
    static void setPlan(Acc a, int plan) {
        int old = intv(g(a, "Plan"));
        a.f.put("Plan", "" + plan);
        if (a.tipo != 2) return;
        LocalDateTime n = LocalDateTime.now();
        if (plan == 3) {
            a.caduca = null;
            for (Pago p : pagos) if (p.cuenta == a.numero && p.estado.equals("PE")) p.estado = "AN";
        } else if (plan == 1 || plan == 2) {
            if (a.caduca == null) a.caduca = n.minusDays(1);
            if (old != plan || !a.caduca.isAfter(n)) {
                for (Pago p : pagos) if (p.cuenta == a.numero && p.estado.equals("PE")) return;
                String[] pl = row(plans, "" + plan);
                Pago p = new Pago();
                p.numero = nextPago++; p.cuenta = a.numero; p.fecha = now(); p.estado = "PE";
                p.detalle = "Abono semestral Plan " + (pl == null ? plan : pl[1]);
                p.importe = pl == null ? "0" : pl[2];
                pagos.add(p);
            }
        }
    }

    static void pagoEvento(Map<String, String> q, String path) {
        Map<String, String> m = new LinkedHashMap<>(q);
        m.put("_path", path); m.put("_fecha", now());
        eventosPago.add(m);
        String cuenta = "";
        for (String k : new String[]{"xCuenta", "cuenta", "id", "Numero"}) if (cuenta.isEmpty()) cuenta = clean(q.get(k));
        Acc a = accs.get(intv(cuenta));
        if (!"approved".equalsIgnoreCase(clean(q.get("eventId"))) || a == null || a.tipo != 2) return;
        int plan = intv(g(a, "Plan"));
        if (plan != 1 && plan != 2) return;
        boolean pending = false;
        for (Pago p : pagos) if (p.cuenta == a.numero && p.estado.equals("PE")) { p.estado = "PA"; pending = true; }
        LocalDateTime n = LocalDateTime.now();
        if (pending || a.caduca == null || !a.caduca.isAfter(n))
            a.caduca = (a.caduca != null && a.caduca.isAfter(n) ? a.caduca : n).plusMonths(6);
    }

    static double promedio(int tecnico, int[] count) {
        int s = 0, c = 0;
        for (Rating r : ratings) if (r.tecnico == tecnico) { s += r.punt; c++; }
        if (count != null) count[0] = c;
        return c == 0 ? 0 : (double) s / c;
    }

    static int descuentosDe(int numero) {
        int c = 0;
        for (String[] d : descs.values()) if (d[16].equals("4") && intv(d[17]) == numero) c++;
        return c;
    }

    /** One <Usuario> entry that parses as XMLUsuario and XMLTecnico. */
    static void profile(StringBuilder sb, Acc a, String resp, boolean priv, boolean list) {
        sb.append("<Usuario>");
        x(sb, "Respuesta", resp); x(sb, "Tipo", a.tipo); x(sb, "Numero", a.numero);
        for (String t : new String[]{"Nombre", "Apellido", "RazonSocial", "Direccion"}) opt(sb, t, g(a, t));
        x(sb, "DireccionNumero", intv(g(a, "DireccionNumero"))); x(sb, "Piso", intv(g(a, "Piso")));
        opt(sb, "Departamento", g(a, "Departamento"));
        String[] loc = row(locs, g(a, "Localidad"));
        x(sb, "Localidad", loc == null ? "0" : loc[0]); opt(sb, "LocalidadNombre", loc == null ? "" : loc[2]);
        String provincia = loc == null ? g(a, "Provincia") : loc[1];
        opt(sb, "Provincia", provincia);
        for (String[] p : provs) if (p[2].equalsIgnoreCase(provincia)) x(sb, "ProvinciaNombre", p[1]);
        opt(sb, "Mail", g(a, "Mail"));
        if (priv) opt(sb, "Clave", g(a, "Clave"));
        for (String t : new String[]{"Telefono", "Celular", "Web"}) opt(sb, t, g(a, t));
        x(sb, "Categoria", intv(g(a, "Categoria")));
        x(sb, "Empresa", g(a, "Empresa").isEmpty() ? "1" : g(a, "Empresa"));
        x(sb, "TipoDocumento", g(a, "TipoDocumento").isEmpty() ? "DNI" : g(a, "TipoDocumento"));
        opt(sb, "NumeroDocumento", g(a, "NumeroDocumento"));
        x(sb, "CondIVA", g(a, "CondIVA").isEmpty() ? "0" : g(a, "CondIVA"));
        opt(sb, "FNacimiento", g(a, "FNacimiento")); opt(sb, "Descripcion", g(a, "Descripcion"));
        x(sb, "RecibeInfo", g(a, "RecibeInfo").isEmpty() ? "0" : g(a, "RecibeInfo"));
        if (priv) opt(sb, "Agente_Usuario_Token", g(a, "Agente_Usuario_Token"));
        x(sb, "FechaAlta", a.alta.format(DT));
        if (a.tipo == 2) {
            x(sb, "Rubro", intv(g(a, "Rubro"))); x(sb, "RubroNombre", rubroNombre(g(a, "Rubro")));
            opt(sb, "OtrosRubros", g(a, "OtrosRubros"));
            x(sb, "Plan", intv(g(a, "Plan"))); x(sb, "Paso", g(a, "Paso").isEmpty() ? "1" : g(a, "Paso"));
            x(sb, "FechaCaduca", a.caduca == null ? NO_EXPIRY : a.caduca.format(DT));
            x(sb, "Seguro", intv(g(a, "Seguro"))); opt(sb, "SeguroNombre", g(a, "SeguroNombre"));
            x(sb, "Matricula", intv(g(a, "Matricula"))); opt(sb, "MatriculaNumero", g(a, "MatriculaNumero"));
            x(sb, "Latitud", dbl(g(a, "Latitud"))); x(sb, "Longitud", dbl(g(a, "Longitud")));
            int[] c = new int[1];
            x(sb, "PuntuacionPromedio", Math.round(promedio(a.numero, c))); x(sb, "TotalPedidos", c[0]);
            x(sb, "Descuentos", descuentosDe(a.numero));
        }
        String foto = g(a, "Foto");
        x(sb, "AndroidRuta", PHOTO_PATH); opt(sb, "Foto", foto);
        if (list && !foto.isEmpty()) x(sb, "FotoMiniatura", THUMB_PATH + foto);
        sb.append("</Usuario>");
    }

    static void blocks(StringBuilder sb, Acc a) {
        if (a.tipo != 2) return;
        if (a.disp != null) {
            sb.append("<Disponibilidad>");
            x(sb, "Numero", a.disp.get("Numero"));
            for (String part : new String[]{"Manana", "Tarde"})
                for (String d : DAYS) x(sb, d + part, "1".equals(a.disp.get(d + part)) ? "1" : "0");
            String[][] def = {{"Manana", "06:00", "13:00"}, {"Tarde", "13:00", "22:00"}};
            for (String[] part : def)
                for (String d : DAYS) {
                    x(sb, d + part[0] + "Desde", a.disp.getOrDefault(d + part[0] + "Desde", part[1]));
                    x(sb, d + part[0] + "Hasta", a.disp.getOrDefault(d + part[0] + "Hasta", part[2]));
                }
            sb.append("</Disponibilidad>");
        }
        sb.append("<Matriculas>");
        for (String[] m : a.mats) {
            sb.append("<Matricula>");
            x(sb, "Rubro", m[0]); x(sb, "RubroNombre", m[1]); x(sb, "MatriculaRubro", m[2]);
            sb.append("</Matricula>");
        }
        sb.append("</Matriculas>");
    }

    static Resp full(Acc a, String resp) {
        StringBuilder sb = new StringBuilder("<Usuarios>");
        profile(sb, a, resp, true, false);
        blocks(sb, a);
        return xml(sb.append("</Usuarios>"));
    }

    static Resp err(String resp, int tipo, String estado) {
        StringBuilder sb = new StringBuilder("<Usuarios><Usuario>");
        x(sb, "Respuesta", resp); x(sb, "Tipo", tipo); x(sb, "Estado", estado);
        return xml(sb.append("</Usuario></Usuarios>"));
    }

    static Resp validar(Map<String, String> q) {
        Acc a = byMail(clean(q.get("usuario")));
        if (a == null) return err("1", 0, "Usuario incorrecto");
        if (!g(a, "Clave").equals(q.getOrDefault("clave", ""))) return err("2", a.tipo, "Contraseña incorrecta");
        if (a.tipo == 2 && intv(g(a, "Paso")) < 4) return full(a, "8");
        return full(a, "0");
    }

    static Resp crear(Map<String, String> q) {
        int tipo = intv(q.get("Tipo")) == 2 ? 2 : 1;
        String mail = clean(q.get("Mail")).toLowerCase();
        if (mail.isEmpty()) return err("6", tipo, "Falta el correo electrónico");
        Acc known = byMail(mail);
        String fb = clean(q.get("facebookid"));
        if (known != null && !fb.isEmpty() && fb.equals(g(known, "FacebookId"))) return full(known, "0");   // Facebook sign-in again
        if (known != null) return err("7", tipo, "El usuario ya existe");
        Acc a = new Acc();
        a.numero = nextNumero++; a.tipo = tipo;
        apply(a, q);
        if (tipo == 2) a.f.put("Paso", "1");
        if (g(a, "Clave").isEmpty()) a.f.put("Clave", clean(q.get("facebookid")).isEmpty() ? "" : mail);
        accs.put(a.numero, a);
        return full(a, "0");
    }

    static Resp modificar(Map<String, String> q, String body) {
        Acc a = accs.get(intv(q.get("Numero")));
        if (a == null) a = byMail(clean(q.get("Mail")));
        if (a == null) return err("1", intv(q.get("Tipo")) == 2 ? 2 : 1, "Usuario inexistente");
        Acc other = byMail(clean(q.get("Mail")));
        if (other != null && other != a) return err("7", a.tipo, "El correo ya está en uso");
        apply(a, q);
        if (body != null && body.contains("<Matriculas")) {
            List<String[]> l = new ArrayList<>();
            Matcher m = Pattern.compile("<Matricula>(.*?)</Matricula>", Pattern.DOTALL).matcher(body);
            while (m.find())
                l.add(new String[]{clean(tag(m.group(1), "Rubro")), clean(tag(m.group(1), "RubroNombre")), clean(tag(m.group(1), "MatriculaRubro"))});
            a.mats = l;
        }
        return full(a, "0");
    }

    static Resp leerPorNumero(Map<String, String> q) {
        Acc a = accs.get(intv(q.get("Numero")));
        return a == null ? err("1", 0, "Usuario inexistente") : full(a, "0");
    }

    static Resp fotoDePerfil(String body) {
        Acc a = accs.get(intv(tag(body, "Numero")));
        if (a == null) return err("1", 0, "Usuario inexistente");
        byte[] img;
        try { img = Base64.getMimeDecoder().decode(clean(tag(body, "Foto"))); } catch (IllegalArgumentException e) { img = new byte[0]; }
        if (img.length < 4) return err("6", a.tipo, "Foto inválida");
        boolean png = (img[0] & 0xff) == 0x89 && img[1] == 'P';
        String name = "u" + a.numero + "_" + (++photoSeq) + (png ? ".png" : ".jpg");
        photos.put(name, img);
        a.f.put("Foto", name);
        StringBuilder sb = new StringBuilder("<Usuarios><Usuario>");
        x(sb, "Respuesta", "0"); x(sb, "Tipo", a.tipo); x(sb, "Numero", a.numero);
        x(sb, "AndroidRuta", PHOTO_PATH); x(sb, "Foto", name);
        return xml(sb.append("</Usuario></Usuarios>"));
    }

    static Resp recordarClave(Map<String, String> q) {
        Acc a = byMail(clean(q.get("usuario")));
        if (a == null) return xml("<Usuarios><Usuario><Respuesta>1</Respuesta><Estado>Usuario inexistente</Estado></Usuario></Usuarios>");
        recordatorios.add(Map.of("Mail", g(a, "Mail"), "_fecha", now()));   // the mail that would be sent
        StringBuilder sb = new StringBuilder("<Usuarios><Usuario>");
        x(sb, "Respuesta", "0");   // no Numero/Tipo: XMLUsuario writes into the app's current user in place
        x(sb, "Estado", "Se envió la contraseña a " + g(a, "Mail"));
        return xml(sb.append("</Usuario></Usuarios>"));
    }

    static Resp clavePush(Map<String, String> q) {
        Acc a = accs.get(intv(q.get("Usuario")));
        String key = clean(q.containsKey("ClavePush") ? q.get("ClavePush") : q.get("AndroidId"));
        if (a != null) a.pushKey = key;
        StringBuilder sb = new StringBuilder("<Usuarios><Usuario>");
        x(sb, "Respuesta", a == null ? "1" : "0");
        return xml(sb.append("</Usuario></Usuarios>"));
    }

    static double km(double la1, double lo1, double la2, double lo2) {
        double dLa = Math.toRadians(la2 - la1), dLo = Math.toRadians(lo2 - lo1);
        double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(dLo / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    static Resp tecnicosLeerLista(Map<String, String> q) {
        String nombre = clean(q.get("Nombre")).toLowerCase(), prov = clean(q.get("Provincia")), loc = clean(q.get("Localidad"));
        int tarea = intv(q.get("TipoTarea"));
        double lat = dbl(q.get("Latitud")), lng = dbl(q.get("Longitud"));
        List<Acc> out = new ArrayList<>();
        for (Acc a : accs.values()) {
            if (a.tipo != 2 || intv(g(a, "Paso")) < 4) continue;
            String full = (g(a, "Nombre") + " " + g(a, "Apellido") + " " + g(a, "RazonSocial")).toLowerCase();
            if (!nombre.isEmpty() && !full.contains(nombre)) continue;
            if (tarea > 0 && intv(g(a, "Rubro")) != tarea && !Arrays.asList(g(a, "OtrosRubros").split("\\s*,\\s*")).contains("" + tarea)) continue;
            String[] l = row(locs, g(a, "Localidad"));
            if (!prov.isEmpty() && !prov.equals("0")) {
                String[] pr = l == null ? null : row(provs, prov);
                if (l == null || !(l[1].equalsIgnoreCase(prov) || (pr != null && pr[2].equalsIgnoreCase(l[1])))) continue;
            }
            if (!loc.isEmpty() && !loc.equals("0") && !g(a, "Localidad").equals(loc)) continue;
            if ((lat != 0 || lng != 0) && km(lat, lng, dbl(g(a, "Latitud")), dbl(g(a, "Longitud"))) > 50) continue;
            out.add(a);
        }
        out.sort(Comparator.comparingInt((Acc a) -> intv(g(a, "Plan")) <= 0 ? 9 : intv(g(a, "Plan"))).thenComparingInt(a -> a.numero));
        StringBuilder sb = new StringBuilder("<Usuarios>");
        for (Acc a : out) profile(sb, a, "0", false, true);
        return xml(sb.append("</Usuarios>"));
    }

    static Resp disponibilidad(String body) {
        String u = tag(body, "Usuario"), d = tag(body, "Disponibilidad");
        Acc a = accs.get(intv(u == null ? null : tag(u, "Numero")));
        StringBuilder sb = new StringBuilder("<Usuarios><Usuario>");
        if (a == null || d == null) {
            x(sb, "Numero", 0); x(sb, "Respuesta", "ER"); x(sb, "EstadoNombre", a == null ? "Usuario inexistente" : "Faltan los datos de disponibilidad");
        } else {
            if (a.disp == null) { a.disp = new HashMap<>(); a.disp.put("Numero", "" + nextDisp++); }
            Map<String, String> v = leaves(d);
            v.remove("Numero");
            a.disp.putAll(v);
            x(sb, "Numero", a.disp.get("Numero")); x(sb, "Respuesta", "OK"); x(sb, "EstadoNombre", "Disponibilidad actualizada");
        }
        return xml(sb.append("</Usuario></Usuarios>"));
    }

    static Resp resumen(Map<String, String> q) {
        int id = intv(q.get("id"));
        String estado = clean(q.get("estado"));
        StringBuilder sb = new StringBuilder("<Resumen>");
        for (Pago p : pagos) {
            if (p.cuenta != id || (!estado.isEmpty() && !p.estado.equalsIgnoreCase(estado))) continue;
            sb.append("<Pago>");
            x(sb, "Numero", p.numero); x(sb, "Fecha", p.fecha); x(sb, "Detalle", p.detalle); x(sb, "Importe", p.importe);
            x(sb, "Estado", p.estado); x(sb, "Respuesta", "OK");
            sb.append("</Pago>");
        }
        return xml(sb.append("</Resumen>"));
    }

    // ------------------------------------------------------------------ ratings
    static Rating addRating(int tecnico, int cliente, String punt, String comentario) {
        Rating r = new Rating();
        r.numero = nextRating++; r.tecnico = tecnico; r.cliente = cliente; r.punt = Math.max(1, Math.min(5, intv(punt)));
        r.comentario = comentario; r.fecha = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        Acc c = accs.get(cliente);
        r.clienteNombre = c == null ? "Anónimo" : (g(c, "Nombre") + " " + g(c, "Apellido")).trim();
        ratings.add(r);
        return r;
    }

    static Resp puntuar(Map<String, String> q) {
        Acc t = accs.get(intv(q.get("Tecnico")));
        int p = intv(q.get("Puntuacion"));
        StringBuilder sb = new StringBuilder("<PresupuestosDS><Presupuestos>");
        if (t == null || t.tipo != 2 || p < 1 || p > 5) {
            x(sb, "Numero", 0); x(sb, "Estado", "ER"); x(sb, "EstadoNombre", t == null ? "Técnico inexistente" : "Puntuación inválida");
        } else {
            Rating r = addRating(t.numero, intv(q.get("Cliente")), "" + p, clean(q.get("Comentario")));
            x(sb, "Numero", r.numero); x(sb, "Estado", "OK"); x(sb, "EstadoNombre", "Puntuación registrada");
        }
        return xml(sb.append("</Presupuestos></PresupuestosDS>"));
    }

    static Resp puntajes(Map<String, String> q) {
        int t = intv(q.get("Tecnico"));
        Acc a = accs.get(t);
        StringBuilder sb = new StringBuilder("<PresupuestosDS>");
        for (int i = ratings.size() - 1; i >= 0; i--) {
            Rating r = ratings.get(i);
            if (r.tecnico != t) continue;
            sb.append("<Presupuestos>");
            x(sb, "Numero", r.numero); x(sb, "Fecha", r.fecha); x(sb, "ClieNombre", r.clienteNombre);
            x(sb, "Puntuacion", r.punt); x(sb, "Comentario", r.comentario); x(sb, "TecnicoNume", t);
            x(sb, "TecnicoNombre", a == null ? "" : (g(a, "Nombre") + " " + g(a, "Apellido")).trim());
            x(sb, "Estado", "FI"); x(sb, "EstadoNombre", "Finalizado");
            sb.append("</Presupuestos>");
        }
        return xml(sb.append("</PresupuestosDS>"));
    }

    // ------------------------------------------------------------------ reference data
    static Resp provincias() {
        StringBuilder sb = new StringBuilder("<Provincias>");
        for (String[] p : provs) {   // ONLY Numero, Nombre, Codigo: the parser is strict
            sb.append("<Provincia>"); x(sb, "Numero", p[0]); x(sb, "Nombre", p[1]); x(sb, "Codigo", p[2]); sb.append("</Provincia>");
        }
        return xml(sb.append("</Provincias>"));
    }

    static Resp localidades(Map<String, String> q) {
        String n = clean(q.get("nombre")).toLowerCase(), prov = clean(q.get("provincia"));
        String[] pr = row(provs, prov);
        StringBuilder sb = new StringBuilder("<Localidades>");
        for (String[] l : locs) {
            if (!n.isEmpty() && !l[2].toLowerCase().contains(n)) continue;
            if (!prov.isEmpty() && !prov.equals("0") && !l[1].equalsIgnoreCase(prov) && !(pr != null && pr[2].equalsIgnoreCase(l[1]))) continue;
            sb.append("<Localidad>"); x(sb, "Numero", l[0]); x(sb, "Nombre", l[2]); x(sb, "Provincia", l[1]); sb.append("</Localidad>");
        }
        return xml(sb.append("</Localidades>"));
    }

    static Resp tareas(Map<String, String> q) {
        String n = clean(q.get("nombre")).toLowerCase();
        StringBuilder sb = new StringBuilder("<Tareas>");
        for (String[] r : rubros) {   // ONLY Numero, Nombre: the parser is strict
            if (!n.isEmpty() && !r[1].toLowerCase().contains(n)) continue;
            sb.append("<TareaTipo>"); x(sb, "Numero", r[0]); x(sb, "Nombre", r[1]); sb.append("</TareaTipo>");
        }
        return xml(sb.append("</Tareas>"));
    }

    static Resp planes() {
        StringBuilder sb = new StringBuilder("<Planes>");
        for (String[] p : plans) {
            sb.append("<Plan>");
            x(sb, "Numero", p[0]); x(sb, "Nombre", p[1]); x(sb, "Importe", p[2]); x(sb, "Descripcion", p[3]);
            x(sb, "CantidadRubros", p[4]);
            sb.append("<PlanDetalle>");
            for (String b : p[8].split(";")) x(sb, "Descripcion", b);
            sb.append("</PlanDetalle>");
            x(sb, "DescuentoSemestral", p[5]); x(sb, "DescuentoAnual", p[6]); x(sb, "Estado", p[7]);
            sb.append("</Plan>");
        }
        return xml(sb.append("</Planes>"));
    }

    static void descuento(StringBuilder sb, String[] d) {
        String[] l = row(locs, d[5]);
        int left = stock.getOrDefault(d[0], 0);
        sb.append("<Descuentos>");
        x(sb, "Numero", d[0]); x(sb, "FechaDesde", d[9]); x(sb, "FechaHasta", d[10]); x(sb, "PaginaPrincipal", "1");
        x(sb, "Codigo", d[11]); x(sb, "Url", d[8]); x(sb, "Uso", "0"); x(sb, "CodigoCliente", "");
        x(sb, "Descuento", d[1]); x(sb, "ComercioNombre", d[2]); x(sb, "Direccion", d[3]); x(sb, "DireccionNumero", d[4]);
        x(sb, "Piso", ""); x(sb, "Departamento", ""); x(sb, "LocalidadNombre", l == null ? "" : l[2]);
        x(sb, "Telefono", d[6]); x(sb, "Celular", ""); x(sb, "Mail", d[7]); x(sb, "Web", d[8]);
        x(sb, "Foto", IMG_URL + "descuento" + d[0] + ".png"); x(sb, "Estado", "AC"); x(sb, "Respuesta", "");
        x(sb, "CantidadCupones", left); x(sb, "TopeReintegro", intv(d[14])); x(sb, "Accion", "Pedir cupón");
        x(sb, "Sugerencia", d[12]); x(sb, "Legal", d[13]); x(sb, "Agotado", left > 0 ? "0" : "1");
        x(sb, "ComercioTecnico", intv(d[16])); x(sb, "Destino", d[18]); x(sb, "Usuario", intv(d[17]));
        sb.append("</Descuentos>");
    }

    static Resp descuentos(Map<String, String> q) {
        int tipo = q.containsKey("Tipo") ? intv(q.get("Tipo")) : -1;
        String loc = clean(q.get("localidad")), cuenta = clean(q.get("cuenta")), prov = clean(q.get("provincia"));
        StringBuilder sb = new StringBuilder("<DescuentosDS>");
        for (String[] d : descs.values()) {
            if (tipo > 0 && !d[18].equals("0") && !d[18].equals("" + tipo)) continue;
            if (!loc.isEmpty() && !loc.equals("0") && !d[5].equals(loc)) continue;
            if (!cuenta.isEmpty() && !cuenta.equals("0") && !(d[16].equals("4") && d[17].equals(cuenta))) continue;
            String[] l = row(locs, d[5]);
            if (!prov.isEmpty() && !prov.equals("0") && (l == null || !l[1].equalsIgnoreCase(prov))) continue;
            descuento(sb, d);
        }
        return xml(sb.append("</DescuentosDS>"));
    }

    static Resp canjear(Map<String, String> q) {
        String id = clean(q.get("descuento"));
        String[] d = descs.get(id);
        Acc a = accs.get(intv(q.get("usuario")));
        StringBuilder sb = new StringBuilder("<DescuentosDS><Descuentos>");
        x(sb, "Numero", id);
        String problem = d == null ? "Descuento inexistente" : a == null ? "Usuario inexistente"
                : stock.getOrDefault(id, 0) <= 0 ? "Descuento agotado" : null;
        if (problem != null) {
            x(sb, "Estado", "ER"); x(sb, "Respuesta", "ER"); x(sb, "Accion", problem);
        } else {
            stock.merge(id, -1, Integer::sum);
            String codigo = d[11] + "-" + a.numero + "-" + nextCanje++;
            canjes.add(Map.of("usuario", "" + a.numero, "descuento", id, "codigo", codigo, "mail", g(a, "Mail"), "_fecha", now()));
            x(sb, "Codigo", d[11]); x(sb, "CodigoCliente", codigo); x(sb, "Descuento", d[1]); x(sb, "ComercioNombre", d[2]);
            x(sb, "Estado", "OK"); x(sb, "Respuesta", "OK"); x(sb, "CantidadCupones", stock.get(id));
        }
        return xml(sb.append("</Descuentos></DescuentosDS>"));
    }

    static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    static Resp notificaciones(Map<String, String> q) {
        String id = clean(q.get("id_notificacion"));
        StringBuilder sb = new StringBuilder("<Notificaciones>");
        for (String[] n : notifs) {
            if (!id.isEmpty() && !n[0].equals(id)) continue;
            sb.append("<Notificacion>");
            x(sb, "id", n[0]); x(sb, "titulo", b64(n[2])); x(sb, "subtitulo", b64(n[3])); x(sb, "descripcion", b64(n[4]));
            x(sb, "notifcategoria_id", n[1]); x(sb, "link", n[5]); x(sb, "estado_id", 1); x(sb, "leida", 0); x(sb, "eliminada", 0);
            String[] tags = {"imagen", "imagen2", "imagen3", "imagen4"};
            for (int i = 0; i < 4; i++) x(sb, tags[i], i < intv(n[6]) ? IMG_URL + "notif" + n[0] + "_" + (i + 1) + ".png" : "");
            sb.append("</Notificacion>");
        }
        return xml(sb.append("</Notificaciones>"));
    }

    /** The current contest: the first one whose closing date has not passed. */
    static Resp sorteo() {
        StringBuilder sb = new StringBuilder("<SorteosDS>");
        for (String[] r : sorteos) {
            if (LocalDate.parse(r[3], DateTimeFormatter.ofPattern("dd/MM/yyyy")).isBefore(LocalDate.now())) continue;
            sb.append("<Sorteos>");
            x(sb, "Numero", r[0]); x(sb, "Nombre", r[1]); x(sb, "FechaDesde", r[2]); x(sb, "FechaHasta", r[3]);
            sb.append("</Sorteos>");
            break;
        }
        return xml(sb.append("</SorteosDS>"));
    }

    static Resp categorias() {
        StringBuilder sb = new StringBuilder("<Categorias>");
        for (String[] c : cats) {
            sb.append("<Categoria>");
            x(sb, "id", c[0]); x(sb, "nombre", c[1]); x(sb, "descripcion", c[2]);
            x(sb, "icono", Base64.getEncoder().encodeToString(solid(new Color(Integer.parseInt(c[3], 16)), 48, "png")));
            x(sb, "modificado", 1);
            sb.append("</Categoria>");
        }
        return xml(sb.append("</Categorias>"));
    }

    // ------------------------------------------------------------------ insurer (MeCubro) JSON API
    static String js(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Resp seguros(Headers h) {
        String token = h.getFirst("agente-usuario-token");
        StringBuilder sb = new StringBuilder("{\"response\":[");
        String[] keys = {"documento", "actividade_name_extension", "apellido", "nombre", "vig_ini", "vig_fin", "precio_total", "token", "estado"};
        boolean first = true;
        for (String[] m : movs) {
            if (token == null || !m[0].equals(token.trim())) continue;
            sb.append(first ? "" : ",").append("{\"SeguroMovimiento\":{");
            for (int i = 0; i < keys.length; i++) sb.append(i == 0 ? "" : ",").append(js(keys[i])).append(':').append(js(m[i + 1]));
            sb.append("}}");
            first = false;
        }
        return new Resp(200, "application/json; charset=utf-8", sb.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ images
    static byte[] solid(Color c, int size, String fmt) {
        BufferedImage img = new BufferedImage(size, size, fmt.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D gr = img.createGraphics();
        gr.setColor(c); gr.fillRect(0, 0, size, size); gr.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try { ImageIO.write(img, fmt, o); } catch (IOException e) { throw new UncheckedIOException(e); }
        return o.toByteArray();
    }

    static Resp image(String p) {
        String name = p.substring(p.lastIndexOf('/') + 1);
        byte[] up = null;
        for (Map.Entry<String, byte[]> e : photos.entrySet()) if (e.getKey().equalsIgnoreCase(name)) up = e.getValue();
        if (up != null) return new Resp(200, name.endsWith(".png") ? "image/png" : "image/jpeg", up);
        String fmt = name.endsWith(".png") ? "png" : "jpg";
        Color c = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);   // a different colour per image
        return new Resp(200, fmt.equals("png") ? "image/png" : "image/jpeg", solid(c, 96, fmt));
    }
}

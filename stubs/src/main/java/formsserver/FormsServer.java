/*
 * STAND-IN for the obvefen forms server, which can't be had here. It answers the calls the
 * client library makes (see shared/forms-server.md), keeps what it is sent in memory, and
 * computes its answers from that store and its seed file. It listens on 127.0.0.1 only.
 *
 * Start: java formsserver.FormsServer PORT SEEDFILE
 */
package formsserver;

import formsserver.Http.Exchange;
import formsserver.Store.App;
import formsserver.Store.Control;
import formsserver.Store.ControlType;
import formsserver.Store.FormType;
import formsserver.Store.Instance;
import formsserver.Store.Schema;
import formsserver.Store.Submission;
import formsserver.Store.Tenant;
import formsserver.Store.Theme;
import formsserver.Store.User;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormsServer {

    public static final String CONTEXT = "/obvefen/";

    /** Thrown by a handler to answer with a status and a plain text message. */
    static class Answer extends RuntimeException {
        final int status;

        Answer(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Session {
        String id = UUID.randomUUID().toString(), csrf = UUID.randomUUID().toString(),
                apiKey = UUID.randomUUID().toString();
        User user;
    }

    /** One request: its exchange, path pieces, parameters and the signed-in session. */
    class Call {
        Exchange ex;
        String method, tenant, root;
        String[] p;
        Map<String, String> q = new LinkedHashMap<String, String>();
        byte[] body;
        Session session;

        String p(int i) {
            return i < p.length ? p[i] : null;
        }

        User user() {
            return session.user;
        }
    }

    private final Store store;
    private final Http server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    public FormsServer(int port, String seedFile) throws IOException {
        store = new Store(new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)));
        server = new Http(port, this::handle);
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() {
        server.stop();
    }

    public static void main(String[] args) throws IOException {
        FormsServer s = new FormsServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Forms server stand-in listening on http://127.0.0.1:" + s.getPort() + CONTEXT);
    }

    private void handle(Exchange ex) throws IOException {
        try {
            Call c = new Call();
            c.ex = ex;
            c.method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                c.method = override;
            }
            c.body = ex.getRequestBody();
            params(c.q, ex.getRequestURI().getRawQuery());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
                params(c.q, new String(c.body, StandardCharsets.UTF_8));
            }
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(CONTEXT)) {
                throw new Answer(404, "Not found: " + path);
            }
            path = path.substring(CONTEXT.length());
            if (path.equals("web/logout")) {
                Session s = sessionOf(ex);
                if (s != null) {
                    sessions.remove(s.id);
                }
                send(ex, 200, "application/json", "{}");
                return;
            }
            if (!path.startsWith("web/tn/")) {
                throw new Answer(404, "Not found: " + path);
            }
            String[] parts = path.substring("web/tn/".length()).split("/");
            c.tenant = parts[0];
            if (!store.tenants.containsKey(c.tenant)) {
                throw new Answer(404, "No tenant " + c.tenant);
            }
            c.root = "http://" + ex.getRequestHeaders().getFirst("Host") + CONTEXT + "web/tn/" + c.tenant + "/";
            c.p = java.util.Arrays.copyOfRange(parts, 1, parts.length);
            c.session = authenticate(c);
            route(c);
        } catch (Answer a) {
            if (a.status == 401) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"obvefen\"");
            }
            send(ex, a.status, "text/plain", a.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    // ------------------------------------------------------------------ sign-in

    private Session sessionOf(Exchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] kv = cookie.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("JSESSIONID") && sessions.containsKey(kv[1].replace("\"", ""))) {
                        return sessions.get(kv[1].replace("\"", ""));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Basic credentials are {@code clientId:user:password}, where user may be the JSON object of
     * a loginAs: the admin's name and password are checked and the session acts for
     * loginAsUsername. Without credentials, the session cookie must name a session.
     */
    private Session authenticate(Call c) {
        String auth = c.ex.getRequestHeaders().getFirst("Authorization");
        Session session = sessionOf(c.ex);
        if (auth == null || !auth.startsWith("Basic ")) {
            if (session == null || !session.user.tenant.equals(c.tenant)) {
                throw new Answer(401, "Not signed in");
            }
            return session;
        }
        String token = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        String rest = token.substring(token.indexOf(':') + 1);
        String name, password;
        if (rest.startsWith("{")) {
            int end = rest.lastIndexOf("}:");
            name = rest.substring(0, end + 1);
            password = rest.substring(end + 2);
        } else {
            name = rest.substring(0, Math.max(rest.indexOf(':'), 0));
            password = rest.substring(rest.indexOf(':') + 1);
        }
        User user;
        if (name.startsWith("{")) {
            JSONObject login = new JSONObject(name);
            User admin = store.findUser(c.tenant, login.optString("adminUsername"));
            if (admin == null || !admin.admin || !admin.password.equals(password)) {
                throw new Answer(401, "Wrong administrator credentials");
            }
            user = store.findUser(c.tenant, login.getString("loginAsUsername"));
            if (user == null && login.optBoolean("virtual")) {
                user = store.addUser(store.tenants.get(c.tenant), login.getString("loginAsUsername"), UUID.randomUUID().toString());
            }
            if (user == null) {
                throw new Answer(401, "Unknown user " + login.getString("loginAsUsername"));
            }
        } else {
            user = store.findUser(c.tenant, name);
            if (user == null || !user.name.equals(name) && !(user.name.equals(name + "@" + c.tenant))
                    || !user.password.equals(password)) {
                throw new Answer(401, "Wrong user name or password");
            }
        }
        if (session == null || session.user != user) {
            session = new Session();
            session.user = user;
            sessions.put(session.id, session);
            c.ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session.id + "; Path=/");
            c.ex.getResponseHeaders().add("Set-Cookie", "csrf_secret_key=" + session.csrf + "; Path=/");
        }
        return session;
    }

    // ------------------------------------------------------------------ routing

    private void route(Call c) throws IOException {
        String a = c.p(0), kind = c.p(1), id = c.p(2), sub = c.p(3);
        if ("user".equals(a)) {
            instance(c);
            return;
        }
        if ("formtype".equals(a)) {
            formTypeWeb(c, formType(c, kind), id);
            return;
        }
        if ("tasks".equals(a)) {
            html(c, "Tasks of " + c.user().name, tasksOf(c).stream().map(i -> "<li>" + Atom.esc(i.formType.title) + "</li>")
                    .reduce("", String::concat));
            return;
        }
        if (!"api".equals(a)) {
            throw new Answer(404, "Not found");
        }
        if (kind == null) {
            Tenant t = store.tenants.get(c.tenant);
            c.ex.getResponseHeaders().add("apikey.autologin", c.session.apiKey);
            c.ex.getResponseHeaders().add("obvefen.designer", String.valueOf(c.user().designer));
            c.ex.getResponseHeaders().add("obvefen.tenant", t.name);
            c.ex.getResponseHeaders().add("obvefen.security.manager", t.securityManager);
            c.ex.getResponseHeaders().add("obvefen.edition", t.edition);
            c.ex.getResponseHeaders().add("obvefen.version", "stand-in");
            c.ex.getResponseHeaders().add("revision", "0");
            send(c.ex, 200, "application/json", "{}");
            return;
        }
        switch (kind) {
        case "users":
            feed(c, "Users", "api/users", null, null, new ArrayList<Object>(store.tenants.get(c.tenant).users.values()));
            return;
        case "user":
            entry(c, find(store.tenants.get(c.tenant).users.get(id)));
            return;
        case "apps":
            apps(c);
            return;
        case "app":
            app(c, find(app(c, id)), sub);
            return;
        case "formtypes":
            feed(c, "Form types", "api/formtypes", null, null, filter(store.formTypes.values(), f -> f.app != null
                    && c.tenant.equals(f.tenant) && ownApp(c, f.app)));
            return;
        case "formtype":
            formTypeApi(c, formType(c, id), sub);
            return;
        case "formtypetemplates":
            feed(c, "Templates", "api/formtypetemplates", null, null, filter(store.formTypes.values(), f -> f.template
                    && c.tenant.equals(f.tenant)));
            return;
        case "controltype":
            entry(c, find(store.findControlType(id)));
            return;
        case "doctype":
            docType(c, id);
            return;
        case "schema":
            schema(c, id, sub);
            return;
        case "themes":
            themes(c);
            return;
        case "theme":
            Theme theme = find(store.themes.get(id));
            if ("DELETE".equals(c.method)) {
                store.themes.remove(theme.id);
                send(c.ex, 200, "text/plain", "");
            } else {
                entry(c, theme);
            }
            return;
        case "tasks":
            paged(c, "Tasks", "api/tasks", new ArrayList<Object>(tasksOf(c)), true);
            return;
        case "task":
            task(c, id, sub);
            return;
        case "submissions":
            submissions(c, "api/submissions", filter(store.submissions.values(), s -> c.tenant.equals(s.tenant)));
            return;
        case "submission":
            submission(c, id, sub);
            return;
        case "form":
            Instance inst = find(store.instances.get(id.split("!")[0]));
            if ("controls".equals(sub)) {
                String url = c.root + "user/" + inst.user + "/app/" + (inst.formType.app) + "/"
                        + ("FLOW".equals(inst.formType.kind) ? "flow/" : "form/") + inst.id;
                Atom atom = new Atom(c.root).feed("Controls", "api/form/" + id + "/controls", null, null, null);
                for (Control ctl : inst.controls) {
                    atom.control(inst, ctl, url);
                }
                atom(c, 200, atom.end().toString());
            } else {
                atom(c, 200, new Atom(c.root).form(inst, id).toString());
            }
            return;
        default:
            throw new Answer(404, "Not found: " + kind);
        }
    }

    // ------------------------------------------------------------------ applications

    private boolean ownApp(Call c, String appId) {
        App app = store.apps.get(appId);
        return app != null && (app.owner.equals(c.user().id) || c.user().admin);
    }

    private App app(Call c, String id) {
        App app = store.apps.get(id);
        return app != null && c.tenant.equals(app.tenant) ? app : null;
    }

    private void apps(Call c) {
        String owner = c.q.containsKey("ownerId") ? c.q.get("ownerId") : c.user().id;
        if ("POST".equals(c.method)) {
            String title;
            JSONObject desc = null;
            if (isAtom(c)) {
                title = text(xml(c.body).getDocumentElement(), "title");
            } else {
                Map<String, byte[]> zip = unzip(c.body);
                desc = zip.containsKey("app.json") ? new JSONObject(new String(zip.get("app.json"), StandardCharsets.UTF_8)) : null;
                title = desc != null ? desc.optString("title", null) : null;
                title = title != null ? title : slugOrFirst(c, zip);
                for (App old : new ArrayList<App>(store.apps.values())) {
                    if (old.title.equals(title) && old.owner.equals(owner) && c.tenant.equals(old.tenant)) {
                        if (!contentTypeParam(c, "override", "true").equals("true")) {
                            throw new Answer(409, "An application named " + title + " exists");
                        }
                        store.deleteApp(old);
                    }
                }
            }
            App app = store.addApp(c.tenant, title, owner);
            JSONArray fs = desc != null ? desc.optJSONArray("formtypes") : null;
            for (int i = 0; fs != null && i < fs.length(); i++) {
                store.addFormType(app, fs.getJSONObject(i));
            }
            created(c, app);
            return;
        }
        feed(c, "Applications", "api/apps", "api/apps", owner, filter(store.apps.values(), a -> a.owner.equals(owner)
                && c.tenant.equals(a.tenant)));
    }

    private void app(Call c, App app, String sub) {
        if (sub == null) {
            if ("DELETE".equals(c.method)) {
                store.deleteApp(app);
                send(c.ex, 200, "text/plain", "");
            } else {
                entry(c, app);
            }
        } else if (sub.equals("script")) {
            if ("PUT".equals(c.method)) {
                app.script = new String(c.body, StandardCharsets.UTF_8);
                send(c.ex, 200, "text/plain", "");
            } else if ("DELETE".equals(c.method)) {
                app.script = null;
                send(c.ex, 200, "text/plain", "");
            } else if (app.script == null) {
                throw new Answer(404, "No script");
            } else {
                send(c.ex, 200, "text/javascript", app.script);
            }
        } else if (sub.equals("formtypes") || sub.equals("flowtypes")) {
            String kind = sub.equals("formtypes") ? "FORM" : "FLOW";
            if ("POST".equals(c.method)) {
                created(c, newFormType(c, app, kind));
                return;
            }
            feed(c, kind.equals("FORM") ? "Form types" : "Flow types", "api/app/" + app.id + "/" + sub,
                    "api/app/" + app.id + "/" + sub, app.id, filter(store.formTypes.values(), f -> app.id.equals(f.app)
                            && kind.equals(f.kind)));
        } else if (sub.equals("schemas")) {
            if ("POST".equals(c.method)) {
                created(c, newSchema(c, app));
                return;
            }
            feed(c, "Schemas", "api/app/" + app.id + "/schemas", "api/app/" + app.id + "/schemas", app.id,
                    filter(store.schemas.values(), s -> app.id.equals(s.app)));
        } else {
            throw new Answer(404, "Not found: " + sub);
        }
    }

    // ------------------------------------------------------------------ form types

    private FormType formType(Call c, String id) {
        FormType ft = store.formTypes.get(id);
        if (ft == null || !c.tenant.equals(ft.tenant)) {
            throw new Answer(404, "No form type " + id);
        }
        return ft;
    }

    private FormType newFormType(Call c, App app, String kind) {
        FormType ft;
        if (isAtom(c)) {
            Element e = xml(c.body).getDocumentElement();
            String title = text(e, "title");
            ft = store.newFormType(app, title == null || title.isEmpty() ? "Untitled" : title);
            ft.kind = kind;
            for (Element cat : children(e, "category")) {
                if ((Atom.FD + "#kind").equals(cat.getAttribute("scheme"))) {
                    ft.kind = cat.getAttribute("term");
                }
            }
            String value;
            if ((value = fd(e, "visibility", "value")) != null) {
                ft.visibility = value;
            }
            if ((value = fd(e, "deploystate", "value")) != null) {
                ft.deployState = value;
            }
            ft.readOnly = "true".equals(fd(e, "readOnly", "value"));
            if ((value = fd(e, "template", "id")) != null) {
                FormType template = store.formTypes.get(value);
                if (template == null || !template.template) {
                    store.deleteFormType(ft);
                    throw new Answer(400, "No template " + value);
                }
                ft.templateId = value;
                store.copyFrom(template, ft);
            }
        } else {
            Map<String, byte[]> zip = unzip(c.body);
            JSONObject desc = null;
            for (Map.Entry<String, byte[]> e : zip.entrySet()) {
                if (e.getKey().endsWith(".json")) {
                    desc = new JSONObject(new String(e.getValue(), StandardCharsets.UTF_8));
                }
            }
            if (desc == null) {
                desc = new JSONObject().put("title", slugOrFirst(c, zip));
            }
            desc.put("kind", desc.optString("kind", kind));
            ft = store.addFormType(app, desc);
        }
        return ft;
    }

    private void formTypeApi(Call c, FormType ft, String sub) {
        if (sub == null) {
            if ("DELETE".equals(c.method)) {
                store.deleteFormType(ft);
                send(c.ex, 200, "text/plain", "");
            } else {
                entry(c, ft);
            }
            return;
        }
        switch (sub) {
        case "controltypes":
            feed(c, "Control types", "api/formtype/" + ft.id + "/controltypes", null, null, new ArrayList<Object>(ft.controls));
            return;
        case "doctypes":
            atom(c, 200, new Atom(c.root).feed("Document types", "api/formtype/" + ft.id + "/doctypes", null, null, null)
                    .docType(ft.docTypeId, ft.title).end().toString());
            return;
        case "submissions":
            submissions(c, "api/formtype/" + ft.id + "/submissions", filter(store.submissions.values(), s -> s.formType == ft));
            return;
        case "schema":
            StringBuilder xsd = new StringBuilder("<?xml version='1.0'?><xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                    + "<xs:element name='" + Atom.esc(ft.title.replaceAll("[^A-Za-z0-9_]", "_")) + "'><xs:complexType><xs:sequence>");
            for (ControlType ct : ft.controls) {
                xsd.append("<xs:element name='").append(Atom.esc(ct.name)).append("' type='xs:string'")
                        .append(ct.required ? "" : " minOccurs='0'").append("/>");
            }
            send(c.ex, 200, "application/xml", xsd.append("</xs:sequence></xs:complexType></xs:element></xs:schema>").toString());
            return;
        default:
            throw new Answer(404, "Not found: " + sub);
        }
    }

    /** The form type's web links: POST to its form link makes an instance; GET shows a page. */
    private void formTypeWeb(Call c, FormType ft, String page) throws IOException {
        if ("use".equals(page) && "POST".equals(c.method)) {
            Instance inst = store.newInstance(ft, c.user().id);
            Submission from = store.submissions.get(c.q.getOrDefault("_fid", ""));
            if (from != null && from.formType == ft) {
                inst.saved = from;
                fill(inst, from.values);
            }
            String ct = c.ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/")) {
                for (Map.Entry<String, byte[]> part : multipart(ct, c.body).entrySet()) {
                    if (part.getKey().equals("_data")) {
                        fill(inst, Data.parse(new String(part.getValue(), StandardCharsets.UTF_8)));
                    } else if (new String(part.getValue(), StandardCharsets.UTF_8).trim().startsWith("<")) {
                        Map<String, Object> values = new LinkedHashMap<String, Object>();
                        for (Element e : children(xml(part.getValue()).getDocumentElement(), null)) {
                            values.put(e.getLocalName() != null ? e.getLocalName() : e.getNodeName(), e.getTextContent());
                        }
                        fill(inst, values);
                    }
                }
            }
            String location = c.root + "user/" + c.user().id + "/app/" + ft.app + "/"
                    + ("FLOW".equals(ft.kind) ? "flow/" : "form/") + inst.id;
            c.ex.getResponseHeaders().add("Location", location);
            send(c.ex, 302, "text/plain", "");
            return;
        }
        if (page == null) {
            throw new Answer(404, "Not found");
        }
        String body;
        switch (page) {
        case "use":
        case "popup":
        case "use.js":
            body = "<form method='post'>" + ft.controls.stream().map(ct -> "<label>" + Atom.esc(ct.name)
                    + " <input name='" + Atom.esc(ct.name) + "'/></label>").reduce("", String::concat) + "</form>";
            break;
        case "design":
        case "design.js":
            body = "<p>Designer of " + Atom.esc(ft.title) + "</p>";
            break;
        case "submissions":
        case "submissions.js":
            body = "<table>" + filter(store.submissions.values(), s -> s.formType == ft).stream()
                    .map(s -> "<tr><td>" + ((Submission) s).state + "</td><td>" + Atom.esc(((Submission) s).values.toString())
                            + "</td></tr>").reduce("", String::concat) + "</table>";
            break;
        default:
            throw new Answer(404, "Not found: " + page);
        }
        if (page.endsWith(".js")) {
            send(c.ex, 200, "text/javascript", "document.write(" + JSONObject.quote(body) + ");");
        } else {
            html(c, ft.title, body);
        }
    }

    // ------------------------------------------------------------------ schemas, document types, themes

    private Schema newSchema(Call c, App app) {
        String ct = c.ex.getRequestHeaders().getFirst("Content-Type");
        String root = decode(contentTypeParam(c, "rootXSDFile", ""));
        byte[] xsd = c.body;
        if (ct != null && ct.contains("zip")) {
            Map<String, byte[]> zip = unzip(c.body);
            xsd = zip.get(root);
            for (Map.Entry<String, byte[]> e : zip.entrySet()) {
                if (xsd == null && e.getKey().endsWith(".xsd")) {
                    xsd = e.getValue();
                }
            }
            if (xsd == null) {
                throw new Answer(400, "No XSD file in the archive");
            }
        }
        Element schemaElement = xml(xsd).getDocumentElement();
        if (!"schema".equals(schemaElement.getLocalName())) {
            throw new Answer(400, "Not an XML schema");
        }
        Schema s = new Schema();
        s.id = store.newId("sc");
        s.app = app.id;
        s.tenant = app.tenant;
        String name = decode(contentTypeParam(c, "schemaName", ""));
        String slug = c.ex.getRequestHeaders().getFirst("Slug");
        s.title = !name.isEmpty() ? name : slug != null ? slug : !root.isEmpty() ? root : "schema";
        for (Element e : children(schemaElement, "element")) {
            s.docTypes.put(store.newId("dt"), e.getAttribute("name"));
        }
        store.schemas.put(s.id, s);
        return s;
    }

    private void schema(Call c, String id, String sub) {
        Schema s = find(store.schemas.get(id));
        if ("doctypes".equals(sub)) {
            Atom atom = new Atom(c.root).feed("Document types", "api/schema/" + id + "/doctypes", null, null, null);
            s.docTypes.forEach(atom::docType);
            atom(c, 200, atom.end().toString());
        } else if ("DELETE".equals(c.method)) {
            store.schemas.remove(id);
            send(c.ex, 200, "text/plain", "");
        } else {
            entry(c, s);
        }
    }

    private void docType(Call c, String id) {
        FormType ft = store.findByDocType(id);
        if (ft != null) {
            atom(c, 200, new Atom(c.root).docType(id, ft.title).toString());
            return;
        }
        for (Schema s : store.schemas.values()) {
            if (s.docTypes.containsKey(id)) {
                atom(c, 200, new Atom(c.root).docType(id, s.docTypes.get(id)).toString());
                return;
            }
        }
        throw new Answer(404, "No document type " + id);
    }

    private void themes(Call c) {
        if ("POST".equals(c.method)) {
            Map<String, byte[]> zip = unzip(c.body);
            String title = slugOrFirst(c, zip);
            for (Theme t : store.themes.values()) {
                if (t.title.equals(title) && c.tenant.equals(t.tenant)) {
                    throw new Answer(409, "A theme named " + title + " exists");
                }
            }
            created(c, store.addTheme(c.tenant, c.user().id, title, c.body));
            return;
        }
        feed(c, "Themes", "api/themes", "api/themes", null, filter(store.themes.values(), t -> c.tenant.equals(t.tenant)
                && (t.owner == null || t.owner.equals(c.user().id))));
    }

    // ------------------------------------------------------------------ tasks and submissions

    /** The user's tasks: the user's open flow instances. */
    private List<Instance> tasksOf(Call c) {
        List<Instance> tasks = new ArrayList<Instance>();
        for (Instance i : store.instances.values()) {
            if (i.user.equals(c.user().id) && "FLOW".equals(i.formType.kind) && c.tenant.equals(i.formType.tenant)) {
                tasks.add(i);
            }
        }
        return tasks;
    }

    private void task(Call c, String id, String sub) {
        Instance inst = null;
        for (Instance i : tasksOf(c)) {
            inst = i.id.equals(id) ? i : inst;
        }
        find(inst);
        if ("document".equals(sub)) {
            send(c.ex, 200, "text/xml", Atom.document(inst.formType, values(inst)));
            return;
        }
        if ("PUT".equals(c.method)) {
            String step = fd(xml(c.body).getDocumentElement(), "resetToStep", "value");
            if (step != null) {
                if (!inst.formType.steps.contains(step)) {
                    throw new Answer(400, "No step " + step);
                }
                inst.step = inst.formType.steps.indexOf(step);
            }
        }
        atom(c, 200, new Atom(c.root).task(inst).toString());
    }

    private static final Pattern CLAUSE = Pattern.compile("\\s*(\\$?[\\w.-]+)\\s+eq\\s+'([^']*)'\\s*(and\\s+)?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ORDER = Pattern.compile("\\s*(\\$?[\\w.-]+)(?:\\s+(asc|desc))?\\s*",
            Pattern.CASE_INSENSITIVE);

    private String field(Submission s, String field) {
        switch (field) {
        case "$name":
            return s.formType.title;
        case "$author":
            User u = store.findUser(s.tenant, s.user);
            return u != null ? u.name : s.user;
        case "$updated":
            return Atom.date(s.updated);
        case "$published":
            return Atom.date(s.published);
        default:
            return Atom.text(s.values.get(field));
        }
    }

    /** Answers a submissions feed, filtered, ordered and paged by the query parameters. */
    private void submissions(Call c, String href, List<Object> all) {
        List<Object> list = new ArrayList<Object>(all);
        String filter = c.q.get("filter");
        if (filter != null && !filter.trim().isEmpty()) {
            Matcher m = CLAUSE.matcher(filter);
            int at = 0;
            while (at < filter.length()) {
                m.region(at, filter.length());
                if (!m.lookingAt()) {
                    throw new Answer(400, "Cannot read the filter at: " + filter.substring(at));
                }
                String field = m.group(1), value = m.group(2);
                list.removeIf(o -> {
                    Submission s = (Submission) o;
                    Object v = s.values.get(field);
                    return !(field(s, field).equals(value) || v instanceof List && ((List<?>) v).contains(value)
                            || v instanceof JSONArray && ((JSONArray) v).toList().contains(value));
                });
                at = m.end();
            }
        }
        String order = c.q.get("orderby");
        if (order != null && !order.trim().isEmpty()) {
            Matcher m = ORDER.matcher(order);
            if (!m.matches()) {
                throw new Answer(400, "Cannot read the order: " + order);
            }
            Comparator<Object> cmp = Comparator.comparing(o -> field((Submission) o, m.group(1)));
            list.sort("desc".equalsIgnoreCase(m.group(2)) ? cmp.reversed() : cmp);
        }
        paged(c, "Submissions", href, list, false);
    }

    private void paged(Call c, String title, String href, List<Object> list, boolean taskLinks) {
        int start = Math.max(1, Integer.parseInt(c.q.getOrDefault("start-index", "1")));
        int max = Math.max(1, Integer.parseInt(c.q.getOrDefault("max-results", "25")));
        String next = null;
        if (start - 1 + max < list.size()) {
            StringBuilder n = new StringBuilder(href).append("?start-index=").append(start + max).append("&max-results=").append(max);
            for (String p : new String[] { "filter", "orderby" }) {
                if (c.q.containsKey(p)) {
                    n.append('&').append(p).append('=').append(URLEncoder.encode(c.q.get(p), StandardCharsets.UTF_8));
                }
            }
            next = n.toString();
        }
        Atom atom = new Atom(c.root).feed(title, href, null, next, null);
        if (taskLinks) {
            // a task feed carries the links to the user's task list pages
            atom.link("task-list", "text/html", "tasks").link("task-list-embed", "text/html", "tasks/embed");
        }
        atom(c, 200, render(c, atom, list.subList(Math.min(start - 1, list.size()), Math.min(start - 1 + max, list.size()))));
    }

    private void submission(Call c, String id, String sub) {
        Submission s = store.submissions.get(id);
        if (s == null || !c.tenant.equals(s.tenant)) {
            throw new Answer(404, "No submission " + id);
        }
        if ("document".equals(sub)) {
            send(c.ex, 200, "text/xml", Atom.document(s.formType, s.values));
        } else if ("snapshot".equals(sub)) {
            html(c, s.formType.title, Atom.esc(s.values.toString()));
        } else if ("DELETE".equals(c.method)) {
            store.submissions.remove(id);
            send(c.ex, 200, "text/plain", "");
        } else {
            entry(c, s);
        }
    }

    // ------------------------------------------------------------------ form instances

    private void instance(Call c) {
        // user/{u}/app/{a}/(form|flow)/{id}/...
        Instance inst = store.instances.get(c.p(5));
        if (inst == null || !c.tenant.equals(inst.formType.tenant)) {
            throw new Answer(404, "No form instance " + c.p(5));
        }
        List<String> rest = new ArrayList<String>(java.util.Arrays.asList(c.p).subList(6, c.p.length));
        if (!rest.isEmpty() && rest.get(0).equals("current")) {
            rest.remove(0);
        }
        String what = rest.isEmpty() ? "" : rest.get(0);
        String tenant = c.tenant;
        switch (what) {
        case "state":
            JSONArray controls = new JSONArray();
            inst.controls.forEach(ctl -> controls.put(Atom.state(ctl)));
            send(c.ex, 200, "application/json", new JSONObject().put("id", inst.id).put("formType", inst.formType.title)
                    .put("step", inst.formType.steps.isEmpty() ? JSONObject.NULL : inst.formType.steps.get(inst.step))
                    .put("controls", controls).toString());
            return;
        case "control":
            Control ctl = store.findControl(inst, rest.size() > 1 ? rest.get(1) : "");
            if (ctl == null) {
                throw new Answer(404, "No control");
            }
            JSONObject state = new JSONObject(c.q.getOrDefault("state", "{}"));
            if (c.q.containsKey("edit") && !c.session.csrf.equals(state.optString("csrf_secret_key"))) {
                throw new Answer(403, "The state update carries no valid csrf_secret_key");
            }
            if (ctl.type.readOnly && state.has("value")) {
                throw new Answer(403, "Control " + ctl.type.name + " is read-only");
            }
            if (state.has("value")) {
                ctl.value = state.get("value");
            }
            if (state.optBoolean("clicked")) {
                ctl.clicked = true;
            }
            send(c.ex, 200, "application/json", Atom.state(ctl).toString());
            return;
        case "save":
            save(c, inst, tenant, "true".equals(c.q.get("dispose")));
            return;
        case "":
            break;
        default:
            throw new Answer(404, "Not found: " + what);
        }
        if (!"POST".equals(c.method)) {
            StringBuilder x = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><html xmlns='http://www.w3.org/1999/xhtml'>"
                    + "<head><title>" + Atom.esc(inst.formType.title) + "</title></head><body><form method='post'>");
            for (Control ctl : inst.controls) {
                x.append("<label>").append(Atom.esc(ctl.type.name)).append(" <input name='").append(Atom.esc(ctl.type.name))
                        .append("' value='").append(Atom.esc(Atom.text(ctl.value))).append("'/></label>");
            }
            send(c.ex, 200, "application/xhtml+xml", x.append("</form></body></html>").toString());
            return;
        }
        String next = c.q.getOrDefault("nextActivityTypeId", "");
        String action = c.q.getOrDefault("actionType", "");
        if (next.equals("finish") || action.equals("Commit Changes")) {
            for (Control ctl : inst.controls) {
                if (ctl.type.required && Atom.text(ctl.value).isEmpty()) {
                    throw new Answer(400, "Control " + ctl.type.name + " is required");
                }
            }
            Submission s = store.submit(inst, "SUBMITTED", tenant);
            store.instances.remove(inst.id);
            documents(c, s);
        } else if (next.equals("save")) {
            save(c, inst, tenant, "true".equals(c.q.get("dispose")));
        } else if (next.equals("dispose") || action.equals("Cancel Changes")) {
            store.instances.remove(inst.id);
            send(c.ex, 200, "text/plain", "");
        } else if (next.equals("next") || next.equals("previous")) {
            int step = inst.step + (next.equals("next") ? 1 : -1);
            if (step < 0 || step >= Math.max(1, inst.formType.steps.size())) {
                throw new Answer(400, "No " + next + " step");
            }
            inst.step = step;
            send(c.ex, 200, "text/plain", "");
        } else {
            throw new Answer(400, "Unknown action");
        }
    }

    private void save(Call c, Instance inst, String tenant, boolean dispose) {
        Submission s = store.submit(inst, "SAVED", tenant);
        if (dispose) {
            store.instances.remove(inst.id);
        }
        documents(c, s);
    }

    /** Answers with the submission's XML document as multipart/form-data. */
    private void documents(Call c, Submission s) {
        String boundary = "b" + UUID.randomUUID().toString().replace("-", "");
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + s.formType.title
                + "\"; filename=\"" + s.id + ".xml\"\r\nContent-Type: application/xml\r\n\r\n"
                + Atom.document(s.formType, s.values) + "\r\n--" + boundary + "--\r\n";
        send(c.ex, 200, "multipart/form-data; boundary=" + boundary, body);
    }

    private static Map<String, Object> values(Instance inst) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        inst.controls.forEach(ctl -> values.put(ctl.type.name, ctl.value));
        return values;
    }

    private void fill(Instance inst, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Control ctl = store.findControl(inst, e.getKey());
            if (ctl != null) {
                ctl.value = e.getValue() instanceof List ? new JSONArray((List<?>) e.getValue()) : e.getValue();
            }
        }
    }

    // ------------------------------------------------------------------ answers

    private String render(Call c, Atom atom, List<?> items) {
        for (Object o : items) {
            add(c, atom, o);
        }
        return atom.end().toString();
    }

    private void add(Call c, Atom atom, Object o) {
        if (o instanceof User) {
            atom.user((User) o);
        } else if (o instanceof App) {
            atom.app((App) o);
        } else if (o instanceof FormType) {
            atom.formType((FormType) o);
        } else if (o instanceof ControlType) {
            atom.controlType((ControlType) o);
        } else if (o instanceof Schema) {
            atom.schema((Schema) o);
        } else if (o instanceof Theme) {
            atom.theme((Theme) o);
        } else if (o instanceof Instance) {
            atom.task((Instance) o);
        } else if (o instanceof Submission) {
            Submission s = (Submission) o;
            User u = store.findUser(s.tenant, s.user);
            atom.submission(s, u != null ? u.name : s.user);
        }
    }

    private void feed(Call c, String title, String href, String post, String owner, List<Object> items) {
        atom(c, 200, render(c, new Atom(c.root).feed(title, href, post, null, owner), items));
    }

    private void entry(Call c, Object o) {
        Atom atom = new Atom(c.root);
        add(c, atom, o);
        atom(c, 200, atom.toString());
    }

    private void created(Call c, Object o) {
        Atom atom = new Atom(c.root);
        add(c, atom, o);
        atom(c, 201, atom.toString());
    }

    private void atom(Call c, int status, String xml) {
        send(c.ex, status, "application/atom+xml; charset=UTF-8", xml);
    }

    private void html(Call c, String title, String body) {
        send(c.ex, 200, "text/html; charset=UTF-8", "<html><head><title>" + Atom.esc(title) + "</title></head><body>" + body
                + "</body></html>");
    }

    private static void send(Exchange ex, int status, String type, String body) {
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.send(status, bytes);
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private static <T> T find(T o) {
        if (o == null) {
            throw new Answer(404, "Not found");
        }
        return o;
    }

    private static <T> List<Object> filter(Iterable<T> all, Predicate<T> keep) {
        List<Object> out = new ArrayList<Object>();
        for (T t : all) {
            if (keep.test(t)) {
                out.add(t);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ reading requests

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void params(Map<String, String> into, String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
    }

    private static boolean isAtom(Call c) {
        String ct = c.ex.getRequestHeaders().getFirst("Content-Type");
        return ct != null && ct.startsWith("application/atom+xml");
    }

    private static String contentTypeParam(Call c, String name, String otherwise) {
        String ct = c.ex.getRequestHeaders().getFirst("Content-Type");
        for (String part : ct == null ? new String[0] : ct.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equalsIgnoreCase(name)) {
                return kv[1];
            }
        }
        return otherwise;
    }

    private static String slugOrFirst(Call c, Map<String, byte[]> zip) {
        String slug = c.ex.getRequestHeaders().getFirst("Slug");
        if (slug != null && !slug.isEmpty()) {
            return decode(slug);
        }
        String first = zip.keySet().iterator().next();
        first = first.contains("/") ? first.substring(0, first.indexOf('/')) : first;
        return first.contains(".") ? first.substring(0, first.lastIndexOf('.')) : first;
    }

    private static Map<String, byte[]> unzip(byte[] data) {
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                entries.put(e.getName(), zis.readAllBytes());
            }
        } catch (IOException e) {
            throw new Answer(400, "Not a zip archive");
        }
        if (entries.isEmpty()) {
            throw new Answer(400, "Empty or unreadable zip archive");
        }
        return entries;
    }

    private static Document xml(byte[] data) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            throw new Answer(400, "Unreadable XML: " + e.getMessage());
        }
    }

    private static List<Element> children(Element e, String localName) {
        List<Element> out = new ArrayList<Element>();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static String text(Element e, String localName) {
        List<Element> found = children(e, localName);
        return found.isEmpty() ? null : found.get(0).getTextContent();
    }

    private static String fd(Element e, String localName, String attribute) {
        for (Element x : children(e, localName)) {
            if (Atom.FD.equals(x.getNamespaceURI()) && x.hasAttribute(attribute)) {
                return x.getAttribute(attribute);
            }
        }
        return null;
    }

    /** Splits a multipart/form-data body into its parts by name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, split));
            if (m.find()) {
                String content = part.substring(split + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                parts.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }
}

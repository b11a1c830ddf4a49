/*
 * STAND-IN for the obvefen forms server, which can't be had here: writes the Atom feeds and
 * entries of the stand-in, with the fd extensions the client library reads.
 */
package formsserver;

import formsserver.Store.App;
import formsserver.Store.Control;
import formsserver.Store.ControlType;
import formsserver.Store.FormType;
import formsserver.Store.Instance;
import formsserver.Store.Option;
import formsserver.Store.Schema;
import formsserver.Store.Submission;
import formsserver.Store.Theme;
import formsserver.Store.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Atom {

    public static final String FD = "http://schemas.obvefen.com/fdata/2008";
    public static final String ATOM = "application/atom+xml";

    /** The tenant root, e.g. {@code http://127.0.0.1:8080/obvefen/web/tn/acme/}. */
    private final String root;
    private final StringBuilder sb = new StringBuilder();

    public Atom(String root) {
        this.root = root;
    }

    public static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    public static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    public String toString() {
        return "<?xml version='1.0' encoding='UTF-8'?>" + sb;
    }

    Atom link(String rel, String type, String href) {
        sb.append("<link rel='").append(rel).append("' type='").append(type).append("' href='")
                .append(esc(root + href)).append("'/>");
        return this;
    }

    private Atom category(String scheme, String term) {
        sb.append("<category scheme='").append(FD).append('#').append(scheme).append("' term='").append(esc(term))
                .append("'/>");
        return this;
    }

    private Atom fd(String element, String attribute, String value) {
        sb.append("<fd:").append(element).append(' ').append(attribute).append("='").append(esc(value)).append("'/>");
        return this;
    }

    private Atom open(String element, String id, String title, Date updated) {
        sb.append('<').append(element).append(" xmlns='http://www.w3.org/2005/Atom' xmlns:fd='").append(FD)
                .append("'><id>").append(esc(id)).append("</id><updated>").append(date(updated))
                .append("</updated><title type='text'>").append(esc(title)).append("</title>");
        return this;
    }

    /**
     * Opens a feed with its post link (when postHref is not null) and its next link (when
     * nextHref is not null); the caller adds the entries and calls {@link #end()}.
     */
    public Atom feed(String title, String selfHref, String postHref, String nextHref, String owner) {
        open("feed", root + selfHref, title, new Date());
        link("self", ATOM, selfHref);
        if (postHref != null) {
            link("post", ATOM, postHref);
        }
        if (nextHref != null) {
            link("next", ATOM, nextHref);
        }
        if (owner != null) {
            fd("owner", "id", owner);
        }
        return this;
    }

    /** Closes a feed opened with {@link #feed}. */
    public Atom end() {
        sb.append("</feed>");
        return this;
    }

    private void close() {
        sb.append("</entry>");
    }

    public Atom user(User u) {
        open("entry", u.id, u.name, new Date());
        link("edit", ATOM, "api/user/" + u.id).link("apps", ATOM, "api/apps?ownerId=" + u.id)
                .link("themes", ATOM, "api/themes").link("tasks", ATOM, "api/tasks");
        close();
        return this;
    }

    public Atom app(App a) {
        String base = "api/app/" + a.id;
        open("entry", a.id, a.title, new Date());
        link("edit", ATOM, base).link("formtypes", ATOM, base + "/formtypes").link("flowtypes", ATOM, base + "/flowtypes")
                .link("schemas", ATOM, base + "/schemas").link("script", "text/javascript", base + "/script");
        fd("owner", "id", a.owner);
        close();
        return this;
    }

    public Atom formType(FormType f) {
        String api = "api/formtype/" + f.id;
        String web = "formtype/" + f.id;
        open("entry", f.id, f.title, f.updated);
        category("kind", f.kind);
        link("edit", ATOM, api).link("formtype", "text/html", web + "/use").link("formtype", "text/javascript", web + "/use.js")
                .link("formtype-popup", "text/html", web + "/popup").link("formtype-editor", "text/html", web + "/design")
                .link("formtype-editor", "text/javascript", web + "/design.js")
                .link("submissions", "text/html", web + "/submissions").link("submissions", "text/javascript", web + "/submissions.js")
                .link("submissions", ATOM, api + "/submissions").link("schema", "application/xml", api + "/schema")
                .link("controltypes", ATOM, api + "/controltypes").link("doctypes", ATOM, api + "/doctypes");
        if (f.app != null) {
            fd("owner", "id", f.app);
        }
        fd("visibility", "value", f.visibility).fd("deploystate", "value", f.deployState)
                .fd("readOnly", "value", String.valueOf(f.readOnly));
        if (f.templateId != null) {
            fd("template", "id", f.templateId);
        }
        close();
        return this;
    }

    public Atom controlType(ControlType c) {
        open("entry", c.id, c.name, new Date());
        category("controltype", c.type).category("displaytype", c.display);
        link("edit", ATOM, "api/controltype/" + c.id);
        fd("required", "value", String.valueOf(c.required)).fd("readOnly", "value", String.valueOf(c.readOnly))
                .fd("type", "id", c.type);
        if (!c.options.isEmpty()) {
            sb.append("<fd:options>");
            for (Option o : c.options) {
                sb.append("<fd:option value='").append(esc(o.value)).append("' selected='").append(o.selected)
                        .append("'>").append(esc(o.label)).append("</fd:option>");
            }
            sb.append("</fd:options>");
        }
        JSONObject json = new JSONObject().put("name", c.name).put("type", c.type).put("required", c.required)
                .put("readOnly", c.readOnly);
        sb.append("<content type='text'>").append(esc(json.toString())).append("</content>");
        close();
        return this;
    }

    public Atom docType(String id, String name) {
        open("entry", id, name, new Date());
        link("edit", ATOM, "api/doctype/" + id);
        close();
        return this;
    }

    public Atom schema(Schema s) {
        open("entry", s.id, s.title, new Date());
        link("edit", ATOM, "api/schema/" + s.id).link("doctypes", ATOM, "api/schema/" + s.id + "/doctypes");
        fd("owner", "id", s.app);
        close();
        return this;
    }

    public Atom theme(Theme t) {
        open("entry", t.id, t.title, new Date());
        link("edit", ATOM, "api/theme/" + t.id);
        if (t.owner != null) {
            fd("owner", "id", t.owner);
        }
        close();
        return this;
    }

    private void formLinks(FormType f, String fid) {
        String web = "formtype/" + f.id;
        link("formtype", "text/html", web + "/use?_fid=" + fid).link("formtype", "text/javascript", web + "/use.js?_fid=" + fid)
                .link("formtype-popup", "text/html", web + "/popup?_fid=" + fid);
    }

    public Atom submission(Submission s, String author) {
        open("entry", s.id, s.formType.title, s.updated);
        sb.append("<published>").append(date(s.published)).append("</published><author><name>").append(esc(author))
                .append("</name></author>");
        category("kind", s.formType.kind).category("submissionstate", s.state);
        link("edit", ATOM, "api/submission/" + s.id);
        formLinks(s.formType, s.id);
        link("document", "text/xml", "api/submission/" + s.id + "/document");
        link("snapshot", "text/html", "api/submission/" + s.id + "/snapshot");
        if (!s.formType.keys.isEmpty()) {
            sb.append("<fd:keys>");
            for (int i = 0; i < s.formType.keys.size(); i++) {
                String key = s.formType.keys.get(i);
                sb.append("<fd:key").append(i + 1).append(" name='").append(esc(key)).append("' value='")
                        .append(esc(text(s.values.get(key)))).append("'/>");
            }
            sb.append("</fd:keys>");
        }
        close();
        return this;
    }

    /** A task: an open flow instance of the user, at its current step. */
    public Atom task(Instance i) {
        FormType f = i.formType;
        open("entry", i.id, f.title + (f.steps.isEmpty() ? "" : " - " + f.steps.get(i.step)), new Date());
        category("kind", f.kind).category("submissionstate", "PENDING");
        link("edit", ATOM, "api/task/" + i.id);
        formLinks(f, i.id);
        link("document", "text/xml", "api/task/" + i.id + "/document");
        close();
        return this;
    }

    public Atom form(Instance i, String fid) {
        open("entry", fid, i.formType.title, new Date());
        link("edit", ATOM, "api/form/" + fid).link("controls", ATOM, "api/form/" + fid + "/controls");
        close();
        return this;
    }

    /** A control of an instance; its use and edit links go to the instance's control URL. */
    public Atom control(Instance i, Control c, String instanceUrl) {
        open("entry", c.id + "!" + i.id, c.type.name, new Date());
        category("controltype", c.type.type).category("displaytype", c.type.display);
        sb.append("<link rel='use' type='text/html' href='").append(esc(instanceUrl + "/control/" + c.id)).append("'/>");
        sb.append("<link rel='edit' type='text/html' href='").append(esc(instanceUrl + "/control/" + c.id)).append("'/>");
        sb.append("<content type='text'>").append(esc(state(c).toString())).append("</content>");
        close();
        return this;
    }

    public static JSONObject state(Control c) {
        return new JSONObject().put("id", c.id).put("name", c.type.name).put("type", c.type.type)
                .put("value", c.value).put("index", 0).put("required", c.type.required)
                .put("readOnly", c.type.readOnly).put("clicked", c.clicked);
    }

    /** A value as text: a list of values is joined with commas. */
    public static String text(Object value) {
        if (value instanceof List || value instanceof JSONArray) {
            StringBuilder b = new StringBuilder();
            for (Object o : value instanceof List ? (List<?>) value : ((JSONArray) value).toList()) {
                b.append(b.length() > 0 ? "," : "").append(o);
            }
            return b.toString();
        }
        return value == null ? "" : value.toString();
    }

    /** The XML document of a form's values: root element = form name, one element per control. */
    public static String document(FormType f, Map<String, Object> values) {
        String rootName = f.title.replaceAll("[^A-Za-z0-9_]", "_");
        StringBuilder b = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><").append(rootName).append('>');
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            List<?> vs = v instanceof JSONArray ? ((JSONArray) v).toList() : v instanceof List ? (List<?>) v : List.of(text(v));
            for (Object o : vs) {
                b.append('<').append(e.getKey()).append('>').append(esc(String.valueOf(o))).append("</").append(e.getKey())
                        .append('>');
            }
        }
        return b.append("</").append(rootName).append('>').toString();
    }
}

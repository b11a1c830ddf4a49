/*
 * STAND-IN for the obvefen forms server, which can't be had here: the in-memory store of the
 * stand-in (tenants, users, applications, form types, schemas, themes, instances, submissions),
 * filled from the seed file and from the calls it answers.
 */
package formsserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {

    private int nextId = 1;

    public synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    public static class Tenant {
        public String name, securityManager, edition;
        public final Map<String, User> users = new LinkedHashMap<String, User>();
    }

    public static class User {
        public String id, name, password, tenant;
        public boolean admin, designer;
    }

    public static class App {
        public String id, title, owner, tenant, script;
    }

    public static class Option {
        public String value, label;
        public boolean selected;
    }

    public static class ControlType {
        public String id, name, type, display;
        public boolean required, readOnly;
        public final List<Option> options = new ArrayList<Option>();
    }

    public static class FormType {
        public String id, title, app, tenant, kind = "FORM", visibility = "private", deployState = "development",
                templateId;
        public boolean readOnly, template;
        public Date updated = new Date();
        public final List<ControlType> controls = new ArrayList<ControlType>();
        public final List<String> steps = new ArrayList<String>();
        public final List<String> keys = new ArrayList<String>();
        public String docTypeId;
    }

    public static class Schema {
        public String id, title, app, tenant;
        public final Map<String, String> docTypes = new LinkedHashMap<String, String>();
    }

    public static class Theme {
        public String id, title, owner, tenant;
        public byte[] data;
    }

    /** A control's value in an instance: a string, or a list of strings. */
    public static class Control {
        public String id;
        public ControlType type;
        public Object value = "";
        public boolean clicked;
    }

    public static class Instance {
        public String id, user;
        public FormType formType;
        public int step;
        public Submission saved;
        public final List<Control> controls = new ArrayList<Control>();
    }

    public static class Submission {
        public String id, user, state, tenant;
        public FormType formType;
        public Date published = new Date(), updated = new Date();
        public final Map<String, Object> values = new LinkedHashMap<String, Object>();
        public Instance instance;
    }

    public final Map<String, Tenant> tenants = new LinkedHashMap<String, Tenant>();
    public final Map<String, App> apps = new LinkedHashMap<String, App>();
    public final Map<String, FormType> formTypes = new LinkedHashMap<String, FormType>();
    public final Map<String, Schema> schemas = new LinkedHashMap<String, Schema>();
    public final Map<String, Theme> themes = new LinkedHashMap<String, Theme>();
    public final Map<String, Instance> instances = new LinkedHashMap<String, Instance>();
    public final Map<String, Submission> submissions = new LinkedHashMap<String, Submission>();

    public Store(JSONObject seed) {
        JSONArray ts = seed.getJSONArray("tenants");
        for (int i = 0; i < ts.length(); i++) {
            JSONObject t = ts.getJSONObject(i);
            Tenant tenant = new Tenant();
            tenant.name = t.getString("name");
            tenant.securityManager = t.optString("securityManager");
            tenant.edition = t.optString("edition");
            tenants.put(tenant.name, tenant);
            JSONArray us = t.optJSONArray("users");
            for (int j = 0; us != null && j < us.length(); j++) {
                JSONObject u = us.getJSONObject(j);
                User user = addUser(tenant, u.getString("name"), u.getString("password"));
                user.admin = u.optBoolean("admin");
                user.designer = user.admin || u.optBoolean("designer");
            }
            JSONArray as = t.optJSONArray("apps");
            for (int j = 0; as != null && j < as.length(); j++) {
                JSONObject a = as.getJSONObject(j);
                App app = addApp(tenant.name, a.getString("title"), findUser(tenant.name, a.getString("owner")).id);
                app.script = a.optString("script", null);
                JSONArray fs = a.optJSONArray("formtypes");
                for (int k = 0; fs != null && k < fs.length(); k++) {
                    addFormType(app, fs.getJSONObject(k));
                }
            }
            JSONArray tpl = t.optJSONArray("templates");
            for (int j = 0; tpl != null && j < tpl.length(); j++) {
                addFormType(null, tpl.getJSONObject(j)).tenant = tenant.name;
            }
            JSONArray th = t.optJSONArray("themes");
            for (int j = 0; th != null && j < th.length(); j++) {
                addTheme(tenant.name, null, th.getJSONObject(j).getString("title"), new byte[0]);
            }
        }
    }

    public synchronized User addUser(Tenant tenant, String name, String password) {
        User user = new User();
        user.id = newId("u");
        user.name = name;
        user.password = password;
        user.tenant = tenant.name;
        tenant.users.put(user.id, user);
        return user;
    }

    /** Finds a user of a tenant by id, by full name, or by the name without the tenant part. */
    public User findUser(String tenant, String name) {
        Tenant t = tenants.get(tenant);
        if (t == null || name == null) {
            return null;
        }
        for (User u : t.users.values()) {
            if (u.id.equals(name) || u.name.equals(name) || u.name.equals(name + "@" + tenant)) {
                return u;
            }
        }
        return null;
    }

    public synchronized App addApp(String tenant, String title, String owner) {
        App app = new App();
        app.id = newId("app");
        app.title = title;
        app.owner = owner;
        app.tenant = tenant;
        apps.put(app.id, app);
        return app;
    }

    /**
     * Adds a form type from its JSON description: title, kind, controls (name, type, required,
     * readOnly, options), steps of a flow and the names of its key controls.
     */
    public synchronized FormType addFormType(App app, JSONObject f) {
        FormType ft = newFormType(app, f.optString("title", "Untitled"));
        ft.kind = f.optString("kind", "FORM");
        ft.template = app == null;
        JSONArray cs = f.optJSONArray("controls");
        for (int i = 0; cs != null && i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            ControlType ct = new ControlType();
            ct.id = newId("ct");
            ct.name = c.getString("name");
            ct.type = c.optString("type", "text");
            ct.display = c.optString("display", ct.type);
            ct.required = c.optBoolean("required");
            ct.readOnly = c.optBoolean("readOnly");
            JSONArray os = c.optJSONArray("options");
            for (int j = 0; os != null && j < os.length(); j++) {
                JSONObject o = os.getJSONObject(j);
                Option opt = new Option();
                opt.value = o.getString("value");
                opt.label = o.optString("label", opt.value);
                opt.selected = o.optBoolean("selected");
                ct.options.add(opt);
            }
            ft.controls.add(ct);
        }
        JSONArray ss = f.optJSONArray("steps");
        for (int i = 0; ss != null && i < ss.length(); i++) {
            ft.steps.add(ss.getString(i));
        }
        JSONArray ks = f.optJSONArray("keys");
        for (int i = 0; ks != null && i < ks.length() && i < 5; i++) {
            ft.keys.add(ks.getString(i));
        }
        return ft;
    }

    public synchronized FormType newFormType(App app, String title) {
        FormType ft = new FormType();
        ft.id = newId("ft");
        ft.docTypeId = newId("dt");
        ft.title = title;
        if (app != null) {
            ft.app = app.id;
            ft.tenant = app.tenant;
        }
        formTypes.put(ft.id, ft);
        return ft;
    }

    /** Copies the controls, steps and keys of a template into a new form type. */
    public synchronized void copyFrom(FormType from, FormType to) {
        for (ControlType c : from.controls) {
            ControlType ct = new ControlType();
            ct.id = newId("ct");
            ct.name = c.name;
            ct.type = c.type;
            ct.display = c.display;
            ct.required = c.required;
            ct.readOnly = c.readOnly;
            ct.options.addAll(c.options);
            to.controls.add(ct);
        }
        to.steps.addAll(from.steps);
        to.keys.addAll(from.keys);
    }

    public synchronized Theme addTheme(String tenant, String owner, String title, byte[] data) {
        Theme theme = new Theme();
        theme.id = newId("th");
        theme.title = title;
        theme.owner = owner;
        theme.tenant = tenant;
        theme.data = data;
        themes.put(theme.id, theme);
        return theme;
    }

    /** Deletes an application and what hangs under it. */
    public synchronized void deleteApp(App app) {
        apps.remove(app.id);
        for (FormType ft : new ArrayList<FormType>(formTypes.values())) {
            if (app.id.equals(ft.app)) {
                deleteFormType(ft);
            }
        }
        schemas.values().removeIf(s -> app.id.equals(s.app));
    }

    public synchronized void deleteFormType(FormType ft) {
        formTypes.remove(ft.id);
        instances.values().removeIf(i -> i.formType == ft);
        submissions.values().removeIf(s -> s.formType == ft);
    }

    public ControlType findControlType(String id) {
        for (FormType ft : formTypes.values()) {
            for (ControlType ct : ft.controls) {
                if (ct.id.equals(id)) {
                    return ct;
                }
            }
        }
        return null;
    }

    public FormType findByDocType(String id) {
        for (FormType ft : formTypes.values()) {
            if (ft.docTypeId.equals(id)) {
                return ft;
            }
        }
        return null;
    }

    public synchronized Instance newInstance(FormType ft, String user) {
        Instance inst = new Instance();
        inst.id = newId("i");
        inst.formType = ft;
        inst.user = user;
        for (ControlType ct : ft.controls) {
            Control c = new Control();
            c.id = newId("c");
            c.type = ct;
            for (Option o : ct.options) {
                if (o.selected) {
                    c.value = o.value;
                }
            }
            inst.controls.add(c);
        }
        instances.put(inst.id, inst);
        return inst;
    }

    public Control findControl(Instance inst, String idOrName) {
        for (Control c : inst.controls) {
            if (c.id.equals(idOrName) || c.type.name.equals(idOrName)) {
                return c;
            }
        }
        return null;
    }

    /** Makes (or updates, when the instance was saved before) the instance's submission. */
    public synchronized Submission submit(Instance inst, String state, String tenant) {
        Submission s = inst.saved;
        if (s == null) {
            s = new Submission();
            s.id = newId("s");
            s.formType = inst.formType;
            s.user = inst.user;
            s.tenant = tenant;
            s.instance = inst;
            inst.saved = s;
            submissions.put(s.id, s);
        }
        s.state = state;
        s.updated = new Date();
        s.values.clear();
        for (Control c : inst.controls) {
            s.values.put(c.type.name, c.value);
        }
        return s;
    }
}

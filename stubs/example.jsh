// Example of the client library against the forms server stand-in (started on port 8080):
// sign in, list the applications and their form types, then submit three orders.
import com.obvefen.forms.client.*;
import java.util.*;

FormsService service = new FormsService("127.0.0.1", 8080);
service.login("admin@acme", "admin");
System.out.println(service.getAutoLoginUserInfo(service.getTenant()));
ApplicationFeed apps = service.getFeed(service.getFeedURL(ApplicationFeed.class), ApplicationFeed.class);
for (ApplicationEntry app : apps.getEntries()) {
    for (FormTypeEntry ft : app.getFormTypeFeed().getEntries()) {
        System.out.println(app.getTitle().getPlainText() + ": " + ft.getTitle().getPlainText());
    }
}
FormTypeEntry order = Helper.findEntryByTitle(apps.getEntries().get(0).getFormTypeFeed(), "Order");
for (String customer : new String[] { "Ann", "Bob", "Cy" }) {
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("customer", customer);
    data.put("amount", "10");
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("_data", data);
    java.net.URL instance = order.createFormInstance(params, null);
    Helper.submitInstance(service, instance);
    System.out.println("Submitted an order of " + customer);
}
service.logout();
/exit

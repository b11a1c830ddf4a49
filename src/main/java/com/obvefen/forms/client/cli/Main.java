/*
 * Command-line client that logs in to a forms service and prints either the submissions matching
 * optional query settings or a nested listing of applications, their form types and their control
 * types. main reads five positional arguments and runs one of the two listings inside a try block.
 * It then waits for a key press and logs out in the finally block. Both listing methods take the
 * already logged-in service, only read from it, and print to standard output.
 */
package com.obvefen.forms.client.cli;

import com.obvefen.forms.client.ApplicationEntry;
import com.obvefen.forms.client.ApplicationFeed;
import com.obvefen.forms.client.ControlTypeEntry;
import com.obvefen.forms.client.ControlTypeFeed;
import com.obvefen.forms.client.FormTypeEntry;
import com.obvefen.forms.client.FormTypeFeed;
import com.obvefen.forms.client.FormsService;
import com.obvefen.forms.client.SubmissionEntry;
import com.obvefen.forms.client.SubmissionFeed;
import com.obvefen.forms.client.SubmissionQuery;
import com.google.gdata.data.Category;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;

public class Main {

	public static void printUsage() {

		System.out.println("USAGE:");
		System.out
				.println("\tcom.obvefen.forms.client.cli.Main <host> <port> <user> <pwd> submissions [<filter>|<orderby>|<maxResults>|<startIndex>]");
		System.out.println("WHERE:");
		System.out
				.println("\tfilter ::= <field> eq '<value>' (<field> eq '<value>')*");
		System.out.println("\tsort-by ::= <field> (asc|desc)?");
		System.out.println("\tstart-index ::= <positive integer>");
		System.out.println("\tmax-results ::= <positive integer>");
		System.out.println("\tfield ::= <controlname>");
		System.out.println("\t\t| $name");
		System.out.println("\t\t| $author");
		System.out.println("\t\t| $updated");
		System.out.println("\t\t| $published");

		System.out.println("E.G.:");
		System.out
				.println("Show all submissions where pat_mpi control has value 'MR002'");
		System.out
				.println("\tcom.obvefen.forms.client.cli.Main localhost 8080 user pwd submissions \"pat_mpi='MR002'\" \"$updated asc\"");
		System.out.println("\n\nor\n");
		System.out.println("\tcom.obvefen.forms.client.cli.Main <host> <port> <user> <pwd> all");

		System.out.println("E.G.:");
		System.out
				.println("Show all controltypes contained in formtypes contained in all applications");
		System.out.println("\tcom.obvefen.forms.client.cli.Main localhost 8080 user pwd all");

	}

	public static void main(String[] args) throws NumberFormatException,
			IOException, ServiceException {
		// Fewer than five arguments prints the usage text and returns before the service is
		// created; arguments beyond those a command reads are ignored.
		if (args.length < 5) {
				printUsage();
				return;
		}

		String host = args[0];
		// A non-numeric port makes Integer.valueOf throw NumberFormatException, which main
		// declares and lets escape.
		Integer port = Integer.valueOf(args[1]);
		String user = args[2];
		String pwd = args[3];
		String cmd = args[4];

		FormsService service = new FormsService(host, port);

		// Login runs before the try, so if it throws, the finally block is never reached and
		// logout is not called.
		service.login(user, pwd);

		try {

			// A command other than all or submissions runs no listing but still prompts and logs
			// out.
			if ("all".equals(cmd)) {
				listAll(service);

			} else if ("submissions".equals(cmd)) {
				// Optional settings are positional: to pass maxResults in args[7], filter and
				// order must also be given in args[5] and args[6]. A non-numeric maxResults or
				// startIndex throws NumberFormatException.
				String filter = args.length > 5 ? args[5] : null;
				String order = args.length > 6 ? args[6] : null;
				Integer maxResults = args.length > 7 ? Integer.valueOf(args[7]) : null;
				Integer startIndex = args.length > 8 ? Integer.valueOf(args[8]) : null;

				listSubmissions(service, filter, order, maxResults, startIndex);
			}

			System.out.println("Press any key to logout:");
			// Blocks until one byte arrives on standard input, keeping the session open until
			// then.
			System.in.read();

		} finally {
			service.logout();
		}
	}

	private static void listSubmissions(FormsService service, String filter, String order, Integer maxResults, Integer startIndex) throws IOException, ServiceException {
		SubmissionFeed subFeed;
		URL subFeedUrl = service
				.getFeedURL(SubmissionFeed.class);
		SubmissionQuery query = new SubmissionQuery(subFeedUrl);
		// Each setting is applied only when it was given, so an absent argument leaves that
		// setting untouched on the query.
		if (filter != null) {
			query.setFilter(filter);
		}
		if (order != null) {
			query.setOrderby(order);
		}
		if (maxResults != null) {
			query.setMaxResults(maxResults);
		}
		if (startIndex != null) {
			query.setStartIndex(startIndex);
		}
		subFeed = service.getFeed(query, SubmissionFeed.class);
		// Pages through results: each pass prints the next-page link, or a blank line when there
		// is none, and then the page's entries. It then moves to subFeed.getNext(), and the loop
		// ends only when that returns null.
		while (subFeed != null) {
			System.out
					.println(subFeed.getNextLink() != null ? subFeed
							.getNextLink().getHref() : "");
			for (SubmissionEntry subEntry : subFeed
					.getEntries()) {
				System.out.println("Submitted on "
						+ subEntry.getUpdated());
				System.out.println("\tEmbed URL: "
						+ subEntry.getFormTypeEmbedLink(null)
								.getHref());
				System.out.println("\tRaw   URL: "
						+ subEntry.getFormTypeLink(null).getHref());

			}
			subFeed = subFeed.getNext();
		}
	}

	public static void listAll(FormsService service) throws IOException, ServiceException {
		ApplicationFeed appFeed;
		// Only the single feed returned here is walked; unlike listSubmissions, no further pages
		// are requested.
		URL appFeedUrl = service.getFeedURL(ApplicationFeed.class);
		appFeed = service.getFeed(appFeedUrl,
				ApplicationFeed.class);

		FormTypeFeed ftFeed;

		System.out
				.println("============================= APPLICATIONS =============================");
		for (ApplicationEntry appEntry : appFeed.getEntries()) {
			System.out.println("name: "
					+ appEntry.getTitle().getPlainText());
			System.out
					.println("\t============================= FORMTYPES (FORMS AND FLOWS) =============================");
			ftFeed = appEntry.getFormTypeFeed();
			for (FormTypeEntry ftEntry : ftFeed.getEntries()) {
				System.out.println("\tname: "
						+ ftEntry.getTitle().getPlainText());
				// A form type without a summary prints an empty description instead of failing on
				// null.
				System.out.println("\tdescription: "
						+ (ftEntry.getSummary() != null ? ftEntry.getSummary().getPlainText() : ""));
				System.out.println("\tkind: " + ftEntry.getKind());
				System.out.println("\tLinks:");
				System.out.println("\t\tform:  "
						+ ftEntry.getFormTypeLink(null).getHref());
				System.out.println("\t\tembed:  "
						+ ftEntry.getFormTypeEmbedLink(null).getHref());
				System.out.println("\t\tdesigner:  "
						+ ftEntry.getFormTypeEditorLink(null).getHref());
				System.out.println("\t\tdesigner embed:  "
						+ ftEntry.getFormTypeEditorEmbedLink(null)
								.getHref());
				System.out.println("\t\tsubmissions:  "
						+ ftEntry.getSubmissionsLink(null).getHref());
				System.out.println("\t\tsubmissions embed:  "
						+ ftEntry.getSubmissionsEmbedLink(null)
								.getHref());

				System.out.println("\tControls:");

				System.out
						.println("\t============================= CONTROLTYPES =============================");
				// Each control type is printed with all of its categories, each shown as its term
				// followed by its scheme in braces.
				ControlTypeFeed ctFeed = ftEntry.getControlTypeFeed();
				for (ControlTypeEntry ctEntry : ctFeed.getEntries()) {
					System.out.println("\t\tname:"
							+ ctEntry.getTitle().getPlainText());
					System.out.println("\t\tcategories:");
					for (Category ctCat : ctEntry.getCategories()) {
						System.out.println("\t\t\t" + ctCat.getTerm() + " {"
								+ ctCat.getScheme() + "}");
					}
				}
			}
		}
	}
}

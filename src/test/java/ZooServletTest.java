/*
 * Starts an embedded Jetty server on a loopback port serving the web app directory, then checks
 * the pages under /zoo against the elements of the app's own zoo.xml. start runs once before all
 * tests and fills the shared server, base URL and species list. Every test goes through fetch,
 * which checks status and content type before returning the body, and assertSpeciesPage checks a
 * single species page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ZooServletTest {

    private static Server server;
    private static String base;
    /* the species elements of the web app's own XML */
    private static NodeList species;

    @BeforeClass
    public static void start () throws Exception {
        // getElementsByTagName("*") on the root gives every descendant element in document order,
        // so nested elements would count as species too.
        species = DocumentBuilderFactory.newInstance ().newDocumentBuilder ()
                .parse ("src/main/webapp/WEB-INF/zoo.xml").getDocumentElement ()
                .getElementsByTagName ("*");
        server = new Server ();
        ServerConnector connector = new ServerConnector (server);
        connector.setHost ("127.0.0.1");
        server.addConnector (connector);
        server.setHandler (new WebAppContext ("src/main/webapp", "/"));
        server.start ();
        // The port is read only after start, because that is when the connector has bound it.
        base = "http://127.0.0.1:" + connector.getLocalPort () + "/zoo";
    }

    @AfterClass
    public static void stop () throws Exception {
        server.stop ();
    }

    /* GET sends the parameters in the query, POST as a form body */
    private static String fetch (String params, boolean post) throws IOException {
        // For example, GET with "espece=x" requests base?espece=x, while POST always uses the bare
        // URL and sends the parameters as the body.
        URL url = new URL (post || params.isEmpty () ? base : base + "?" + params);
        HttpURLConnection c = (HttpURLConnection) url.openConnection ();
        if (post) {
            c.setDoOutput (true);
            // Writing to the output stream turns this HttpURLConnection request into a POST.
            c.getOutputStream ().write (params.getBytes (StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request, so any POST body must already be written.
        assertEquals (200, c.getResponseCode ());
        assertEquals ("text/html;charset=utf-8", c.getContentType ());
        return new String (c.getInputStream ().readAllBytes (), StandardCharsets.UTF_8);
    }

    private static void assertSpeciesPage (Element animal, String page) {
        assertTrue (page, page.contains ("<h1>" + animal.getAttribute ("name") + "</h1>"));
        assertTrue (page, page.contains (animal.getAttribute ("habitat")));
        assertTrue (page, page.contains ("<a href=\"zoo\">"));
        // A species page must link only back to the contents, never to another species.
        assertFalse (page, page.contains ("espece="));
    }

    @Test
    public void contentsLinksEverySpeciesToItsPage () throws IOException {
        String contents = fetch ("", false);
        for (int i = 0; i < species.getLength (); i++) {
            Element animal = (Element) species.item (i);
            assertTrue (contents, contents.contains ("<a href=\"zoo?espece=" + animal.getTagName () + "\">"
                    + animal.getAttribute ("name") + "</a>"));
            // The link's query value is the element's tag name, so the same value must open that
            // species' page.
            assertSpeciesPage (animal, fetch ("espece=" + animal.getTagName (), false));
        }
    }

    @Test
    public void postRendersTheSpeciesPage () throws IOException {
        // This needs at least two species in zoo.xml.
        Element animal = (Element) species.item (1);
        assertSpeciesPage (animal, fetch ("espece=" + animal.getTagName (), true));
    }

    @Test
    public void unknownSpeciesGivesTheContents () throws IOException {
        // Expects this percent-encoded UTF-8 value to produce exactly the same page as a request
        // with no parameters.
        assertEquals (fetch ("", false), fetch ("espece=%C3%A9l%C3%A9phant", false));
    }
}

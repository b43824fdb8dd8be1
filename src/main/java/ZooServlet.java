import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ZooServlet extends HttpServlet {
    
    public static final String XSLT_NAME = "ZooXslt";
    public static final String XSLT_TOC_NAME = "ZooXsltToc";
    public static final String XML_NAME = "ZooXml";
    public static final String HTML_RESULT = "htmlResult";
    
    private void loadStylesheet (String xslt)
	throws TransformerConfigurationException {
	ServletContext webApp = getServletContext();
    	TransformerFactory tFactory = TransformerFactory.newInstance();
    	String filePath = webApp.getRealPath (getInitParameter (xslt));
    	Templates templates =
    		tFactory.newTemplates (new StreamSource (filePath));
    	// The attribute key is the init parameter name, which processRequest uses to look the
    	// stylesheet up.
    	webApp.setAttribute (xslt, templates);
    }
    
    public void init (ServletConfig config) throws ServletException {
	super.init(config);
	ServletContext webApp = getServletContext();
	try {
            
	    // Any failure while loading either stylesheet or the XML aborts init, so the servlet never
	    // serves requests with missing context attributes.
	    loadStylesheet (XSLT_NAME);
            loadStylesheet (XSLT_TOC_NAME);
            
            /* process xml */
            DocumentBuilderFactory dFactory =
                    DocumentBuilderFactory.newInstance ();
            // Namespace-aware parsing is needed for getLocalName in processRequest to return the
            // element name rather than null, so species matching depends on it.
            dFactory.setNamespaceAware (true);
            DocumentBuilder parser = dFactory.newDocumentBuilder ();
            String filePath = webApp.getRealPath (getInitParameter (XML_NAME));
            Document doc = parser.parse (filePath);
            webApp.setAttribute (XML_NAME, new DOMSource (doc));
            
	} catch (Exception ex) {
            throw new ServletException (ex);
	}
    }
    
    protected void processRequest (HttpServletRequest request
		, HttpServletResponse response) throws ServletException {
        ServletContext webApp = getServletContext();
	try {
            Templates templates = (Templates) webApp.getAttribute (XSLT_TOC_NAME);
            ByteArrayOutputStream htmlStreamResult = new ByteArrayOutputStream();
            /* Then search for DOMSource */
            DOMSource xmlSource = (DOMSource) webApp.getAttribute (XML_NAME);
            
            /* Get animal name requested */
            String species = request.getParameter ("espece");
            
            // Every request reads the one parsed document, and DOM reads are not thread-safe (nodes
            // are expanded on first access), so the search and the transform hold its lock.
            synchronized (xmlSource.getNode ()) {
                // With no species, or no matching element, the whole document is rendered with the
                // table-of-contents stylesheet.
                if (species != null) {
                    // The container decodes the parameter as UTF-8, so it is re-encoded as UTF-8 and
                    // the decode gives the same name whatever the platform's default charset.
                    CharsetDecoder dec = Charset.forName("UTF-8").newDecoder();
                    ByteBuffer buff = ByteBuffer.wrap (species.getBytes(Charset.forName("UTF-8")));
                    species = dec.decode(buff).toString();
                    /* research inside document for animal definition */
                    Document doc = (Document) xmlSource.getNode ();
                    // The "*" wildcard lists every element in document order, root included, and the
                    // loop takes the first one whose local name equals the species.
                    NodeList list = doc.getElementsByTagName ("*");
                    for (int i = 0; i < list.getLength(); i++) {
                        Element element = (Element) list.item (i);
                        if (species.equals (element.getLocalName ())) {
                            /* create new DOMSource */
                            xmlSource = new DOMSource(element);
                            /* change xslt template */
                            templates = (Templates) webApp.getAttribute (XSLT_NAME);
                            break;
                        }
                    }
                }
            
                // Templates is shared through the context while a Transformer must not be used by two
                // threads at once, so each request builds its own.
                Transformer transformer = templates.newTransformer ();
                transformer.transform (xmlSource, new StreamResult(htmlStreamResult));
            }
            
            /* jsp is on use, there is no response */
            request.setAttribute (HTML_RESULT, htmlStreamResult);
            // The page writes the buffered HTML, so nothing is written to the response here.
            webApp.getRequestDispatcher ("/zoo.jsp").forward(request, response);
	} catch (Exception ex) {
            throw new ServletException (ex);
        }
    }
    
    protected void doGet (HttpServletRequest request
            , HttpServletResponse response) throws ServletException
            , IOException {
        processRequest (request, response);
    }
    
    protected void doPost (HttpServletRequest request
            , HttpServletResponse response) throws ServletException
            , IOException {
        processRequest (request, response);
    }
    
    public String getServletInfo() {
        return "Zoo";
    }
}

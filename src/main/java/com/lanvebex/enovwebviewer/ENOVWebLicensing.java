package com.lanvebex.enovwebviewer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.util.Base64;

/**
* This class launches ENOVWebLicensing client request to the license
* server to download tags.
*/
public final class ENOVWebLicensing
{
   /**
    * The directory to write icscript files.
    */
   private String installFolder;

   /**
    * The license server url.
    */
   private String serverUrl;

   /**
    * Sets the install directory and the license server url.
    * @param installFolder the directory.
    * @param serverUrl the license server url.
    */
   public ENOVWebLicensing(String installFolder, String serverUrl)
   {
      this.installFolder = installFolder;
      this.serverUrl = serverUrl;
   }

   /**
    * Requests the tags from the license server.
    */
   public boolean request()
   {
      boolean ret = false;
      File dir = new File(installFolder + File.separator + "code" + File.separator + "productIC");
      if(dir.isDirectory() || dir.mkdirs())
      {
         try
         {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Request the list of tags.
            Document doc = db.newDocument();
            Element root = doc.createElement("LicenseManagement");
            root.setAttribute("type", "ICScript");
            String[] currentTags = dir.list();
            for(int i = 0; i < currentTags.length; i++)
            {
               Element tag = doc.createElement("ICScript");
               tag.appendChild(doc.createTextNode(currentTags[i]));
               root.appendChild(tag);
            }
            doc.appendChild(root);
            // Serializes the request document.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(doc), new StreamResult(s));
            // Parse the response.
            InputStream is = new ENOVWebHttpRequest().postStringIS(serverUrl + "/licensingServices", s.toByteArray());
            if(is != null)
            {
               DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
               // Do not resolve external entities in the server response.
               docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
               docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
               DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
               Element tree = docBuilder.parse(is).getDocumentElement();
               NodeList l = tree.getElementsByTagName("ICScript");
               // Creates a decoder.
               Base64.Decoder dec = Base64.getMimeDecoder();
               // Proceeds each script.
               for(int i = 0; i < l.getLength(); i++)
               {
                  Element e = (Element) l.item(i);
                  String name = e.getAttribute("name");
                  byte[] buffer = dec.decode(e.getFirstChild().getNodeValue());
                  // Writes the tag file.
                  if(!"".equals(name) && buffer != null)
                  {
                     FileOutputStream fos = new FileOutputStream(installFolder + File.separator + "code"
                           + File.separator + "productIC" + File.separator + name);
                     fos.write(buffer);
                     fos.flush();
                     fos.close();
                  }
               }
               ret = true;
            }
         }
         catch(ParserConfigurationException e)
         {
            e.printStackTrace();
         }
         catch(TransformerException e)
         {
            e.printStackTrace();
         }
         catch(SAXException e)
         {
            e.printStackTrace();
         }
         catch(IOException e)
         {
            e.printStackTrace();
         }
      }
      return ret;
   }
}

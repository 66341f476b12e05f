package com.lanvebex.enovwebviewer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches or posts over a URL connection. Every failure is printed and returned as null instead of
 * being thrown.
 */
public class ENOVWebHttpRequest {
    
    /**
     * Getting binary file by HTTP request. Returning input stream which will allow file downloading
     *
     * @param URLName     File url.
     * @return InputStream where we can read file content.
     */
    public InputStream getFileIS(String URLName)
    {
        URLConnection conn = null;
        
        try {
            conn = connectTo(URLName);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        try {
            // The two specific catches below must stay ahead of IOException, which they extend, or
            // the compiler rejects them as unreachable.
            conn.connect();                
        }
        catch(ConnectException  e) {            
            System.out.println("Unable to connect to the site. Please check that your computer is still connected to a network. Check that the site is a valid one. If you are using a proxy, check the proxy values of your browser.") ;
            e.printStackTrace();
            return null;
        }
        catch(NoRouteToHostException  e) {            
            System.out.println("Unable to find the site. Please check that your computer is still connected to a network. Check that the site is a valid one.") ;
            e.printStackTrace();
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        InputStream localStream = null;
        
        try { 
            // For an HTTP URL, an error status such as 404 makes getInputStream throw, so that
            // case ends up here.
            localStream = conn.getInputStream();
        }
        catch (IOException e)  {
            // Mostly to find the not found files

            System.out.println("Not Found : " + e.getMessage());
            return null;
        }
        // The caller owns the returned stream and must close it.
        return localStream;
    }
    
    
    /**
     * Getting binary file by HTTP request. Returning file buffer containing all file data
     * @param URLName     File url.
     * @return Byte array where file content is stored.
     */
    public byte[] getFile(String URLName) {
        InputStream inputStream;
        // The whole body is kept in memory, copied in 4096-byte chunks until read returns -1.
        byte[] buffer = new byte[4096];                        
        int nbr;
        
        inputStream = getFileIS(URLName);
        if (inputStream == null)
            return null;
        
        // Closes the stream from getFileIS on every exit, including a failed read.
        try (inputStream) {          
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096);

            nbr = inputStream.read(buffer);
            while (nbr != -1) {
                if (nbr > 0)
                    outputStream.write(buffer, 0, nbr);
                nbr = inputStream.read(buffer);
            }
            return outputStream.toByteArray();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after a read failure; any bytes already read are dropped.
        return null;    
    }
    
    /**
     * Posting a string by HTTP request. Returning the result as the form text returned value.
     * @param URLName       File url.
     * @param stringToPost  String to post.
     * @return InputStream, i.e. result of the post action.
     */
    public InputStream postStringIS(String URLName, byte[] stringToPost)   {

        URLConnection conn = null;
        try {
            conn = connectTo(URLName);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        //Posting part
        final String METHOD = "POST";
        final String CONTENT_TYPE = "application/x-www-form-urlencoded";
        final String CONTENT_LENGTH = "Content-length";

        // setDoOutput(true) is what lets getOutputStream work, and for an HTTP connection it also
        // turns the default GET into POST.
        conn.setDoInput (true) ;
        conn.setDoOutput(true) ;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(512);
        // stringToPost must not be null; reading its length here would throw outside any catch.
        outputStream.write(stringToPost, 0, stringToPost.length);            

        // The header value is the byte count, e.g. "11" for an 11-byte body.
        String encodedData = String.valueOf(outputStream.size());

        conn.setRequestProperty("Method", METHOD);
        conn.setRequestProperty( CONTENT_LENGTH, encodedData.toString());            
        conn.setRequestProperty( "Content-type", CONTENT_TYPE);

        InputStream lis = null;
        // Writing the body is what connects, so network failures surface from this block.
        try (OutputStream os = conn.getOutputStream()) {
            outputStream.writeTo(os);            
            os.flush();
        }
        catch(ConnectException  e)
        {            
            System.out.println("Unable to connect to the site. Please check that your computer is still connected to a network. Check that the site is a valid one. If you are using a proxy, check the proxy values of your browser.") ;
            e.printStackTrace();
            return null;
        }
        catch(NoRouteToHostException  e) {            
            System.out.println("Unable to find the site. Please check that your computer is still connected to a network. Check that the site is a valid one.") ;
            e.printStackTrace();
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // The response can only be read after the body has been written and its stream closed.
            lis = conn.getInputStream();
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return lis;
    }

    /**
     * Posting a string by HTTP request. Returning the result as a byte array.
     * @param URLName  File url.
     * @param stringToPost  String to post.
     * @return Byte array where the result is.
     */
    public byte[] postString(String URLName, byte[] stringToPost) {
        InputStream inputStream;
        byte[] buffer = new byte[4096]; 
        
        inputStream = postStringIS(URLName, stringToPost);        
        if (inputStream == null)
            return null;
        
        try (inputStream) {          
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096);

            int nbr = inputStream.read(buffer);
            while (nbr != -1) {
                if (nbr > 0)
                    outputStream.write(buffer, 0, nbr);
                nbr = inputStream.read(buffer);
            }            
            return outputStream.toByteArray();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }            
    }

    /**
     * Only opens the connection object; nothing goes over the network until connect or
     * getOutputStream. Caching is off so every call reaches the server.
     */
    private URLConnection connectTo(String URLName) throws IOException, MalformedURLException {
        URL thisURL = new URL(URLName);
        URLConnection urlConnection;

        urlConnection = thisURL.openConnection();

        urlConnection.setAllowUserInteraction(true);
        urlConnection.setUseCaches(false);
        return urlConnection;
    }
}

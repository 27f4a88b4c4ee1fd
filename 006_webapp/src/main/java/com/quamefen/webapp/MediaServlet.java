package com.quamefen.webapp;

import com.quamefen.lexcomtiff.TIFFImageProducer;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to allow retrieval of content files.
 */
public class MediaServlet extends HttpServlet {

    /** 
     * Filesystem-location of media.
     */
    private File m_mediaBaseFile;
    
    private List m_readFormats;
    private List m_writeFormats;
    
    /**
     * Called automatically by the servlet environment.
     * Used to determine the media-root folder.
     * 
     * @param servletConfig servletConfig of this servlet.
     * @see javax.servlet.Servlet#init(ServletConfig) 
     */
    public void init(final ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        
        String mediaBase = null;
        
        if (mediaBase == null || "".equals(mediaBase.trim())) {
            mediaBase = System.getProperty("interparts-cd.media-base");
        }
        
        if (mediaBase == null || "".equals(mediaBase.trim())) {
            String propertiesFileName = getServletContext().getRealPath("WEB-INF/mediaservlet.properties");
            File propertiesFile = new File(propertiesFileName);
            if (propertiesFile.exists() && propertiesFile.canRead()) {
                try {
                    InputStream fis = new FileInputStream(propertiesFile);
                    try {
                        Properties props = new Properties();
                        props.load(fis);
                        
                        mediaBase = props.getProperty("media-base");
                    } finally {
                        fis.close();
                    }
                    
                } catch (IOException e) {
                    // cannot get properties file, ignore
                }
            }
        }
        
        if (mediaBase == null || "".equals(mediaBase.trim())) {
            // if no media-base is found in the configuration, 
            // assume it is under the servlet root
            mediaBase = servletConfig.getServletContext().getRealPath("");
        }
        
        
        File mediaBaseFile = new File(mediaBase);
        if (!mediaBaseFile.isAbsolute()) {
            File webappBase = new File(servletConfig.getServletContext().getRealPath(""));
            mediaBaseFile = new File(webappBase, mediaBaseFile.toString());
        }

        m_mediaBaseFile = mediaBaseFile;
        
        System.out.println("Media Base: " + m_mediaBaseFile);
        
        String[] readFormats = ImageIO.getReaderMIMETypes();
        String[] writeFormats = ImageIO.getWriterMIMETypes();
        m_readFormats = java.util.Arrays.asList(readFormats);
        m_writeFormats = java.util.Arrays.asList(writeFormats);
        
        System.out.println("Image Readers: " + m_readFormats);
        System.out.println("Image Writers: " + m_writeFormats);
    }
    
    /**
     * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse) 
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        handle(request, response);
    }
    
    /**
     * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse) 
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        handle(request, response);
    }
    
    /**
     * Serves the requested file.
     * 
     * <p>
     * In the query-string:
     * <ul>
     * <li>convert=path of the file to serve instead of the servlet path</li>
     * <li>to=image format to convert the file to</li>
     * </ul>
     * 
     * <p>
     * The file is first looked up inside the webapp, then under the media base.
     * If neither is readable, a 404 is sent.
     *
     * @param request The servlet request we are processing
     * @param response The servlet response we are producing
     *
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet error occurs
     */
    private void handle(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        
        try {
            String path = request.getServletPath();
            try {
                if (path != null) {
                    File localFile = null;
                    String convertTo = null;
                    convertTo = request.getParameter("convert");
                    if (convertTo != null) {
                        path = convertTo;
                    }
                    
                    localFile  = new File(getServletContext().getRealPath(path));
                    convertTo = request.getParameter("to");
                    System.out.println("Trying local file: " + localFile);
                    
                    String webappRoot = getServletContext().getRealPath("");
                    if (webappRoot != null && isWithin(new File(webappRoot), localFile)
                            && localFile.exists() && localFile.canRead()) {
                        output(localFile, response, convertTo);
                        return;
                    }
                    
                    File remoteFile = new File(m_mediaBaseFile, path);
                    System.out.println("Trying remote file: " + remoteFile);
                    if (isWithin(m_mediaBaseFile, remoteFile)
                            && remoteFile.exists() && remoteFile.canRead()) {
                        output(remoteFile, response, convertTo);
                        return;
                    }
                }
            }
            catch (IOException ioExcpetion) {
                System.err.println("Could not output " + path + ": " + ioExcpetion);
                if (response.isCommitted()) {
                    return;
                }
            }
            
            System.err.println("Could not out output " + path);
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
            return;
        }
        
        catch (IOException ioExcpetion) { }
    }
    
    /**
     * Tells whether the file lies inside the given base folder.
     */
    private static boolean isWithin(final File base, final File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(basePath)) {
            return true;
        }
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
    
    /**
     * Copies the file unchanged to the response, with its length and mime type.
     * 
     * @param outFile outputfile
     * @param response response for outputting the data
     */
    private void output(final File outFile, final HttpServletResponse response) 
        throws ServletException, IOException {
        
        System.out.println("Outputting file: " + outFile);
        
        long l = outFile.length();
        response.setContentLength((int) l);
        
        String contentType = getServletContext().getMimeType(outFile.getName());
        response.setContentType(contentType);
        OutputStream os = response.getOutputStream();
        
        InputStream bis = new FileInputStream(outFile);
        try {
            for (int c = bis.read(); c != -1; c = bis.read()) {
                os.write((byte) c);
            }
        } finally {
            bis.close();
        }
        os.close();
    }
    
    /**
     * Produce output and convert the file to another image format.
     * @param outFile outputfile
     * @param response response for outputting the data
     * @param convert target image format
     */
    private void convert(final File outFile, final HttpServletResponse response, final String convert) 
        throws ServletException, IOException {
        
        System.out.println("Converting file: " + outFile + " to " + convert);
        BufferedImage bufferedImage = ImageIO.read(outFile);
        
        if (bufferedImage != null) {
            OutputStream os = response.getOutputStream();
            boolean result = ImageIO.write(bufferedImage, convert, os);
            if (!result) {
                System.out.println("Cannot export file: " + outFile + " to format " + convert);
            }
            os.close();
        } else {
            System.out.println("Cannot import file: " + outFile);
        }
    }

    /**
     * Produce output and convert the file to another file using the imageIO classes.
     * @param outFile outputfile
     * @param response response for outputting the data
     */
    private void convertComplicated(final File outFile, final HttpServletResponse response, final String convert) 
        throws ServletException, IOException {
        
        String outFilePostFix = outFile.getName();
        if (outFilePostFix.lastIndexOf(".") > -1) {
            outFilePostFix = outFilePostFix.substring(outFilePostFix.lastIndexOf("."));
        }
        
        Iterator iterFrom = ImageIO.getImageReadersBySuffix(outFilePostFix);
        Iterator iterTo = ImageIO.getImageWritersByFormatName(convert);
        
        if (!iterFrom.hasNext() || !iterTo.hasNext()) {
            System.out.println("Cannot convert file: " + outFile + " to " + convert);
            output(outFile, response);
            return;
        }
        
        System.out.println("Converting file: " + outFile + " to " + convert);
        
        ImageWriter writer = (ImageWriter) iterTo.next();
        ImageWriterSpi writerSpi = writer.getOriginatingProvider();
        
        String[] types = writerSpi.getMIMETypes();
        String contentType = types[0];
        
        response.setContentType(contentType);
        OutputStream os = response.getOutputStream();
        
        InputStream bis = new FileInputStream(outFile);
        BufferedImage bufferedImage = ImageIO.read(bis);
        
        ImageIO.write(bufferedImage, convert, os);
        bis.close();
        os.close();
        
    }
    
    /**
     * Decodes a fax-encoded TIFF through the AWT toolkit and writes it in the requested format.
     */
    private void convertTiff(final File outFile, final HttpServletResponse response, final String convert) 
        throws ServletException, IOException {
        
        System.out.println("Converting Fax-Encoded-Tiff file: " + outFile + " to " + convert);
        TIFFImageProducer imageProducer = new TIFFImageProducer(outFile.toURL());
        Image image = Toolkit.getDefaultToolkit().createImage(imageProducer);
        
        BufferedImage bufferedImage = (BufferedImage) 
                image.getScaledInstance(image.getHeight(null) * 2, image.getWidth(null) * 2, Image.SCALE_FAST);
        
        if (bufferedImage != null) {
            OutputStream os = response.getOutputStream();
            boolean result = ImageIO.write(bufferedImage, convert, os);
            if (!result) {
                System.out.println("Cannot export file: " + outFile + " to format " + convert);
            }
            os.close();
        } else {
            System.out.println("Cannot import file: " + outFile);
            output(outFile, response);
        }
        
    }
    
    /**
     * Route the output to the correct output-method depending on the contents of
     * the "to" param from the servlet's query-string.
     * 
     * @param outFile outputfile
     * @param resp response for outputting the data
     * @param convert target image format, or null to output the file unchanged
     */
    private void output(final File outFile, final HttpServletResponse resp, final String convert) throws ServletException, IOException {
        if (convert != null) {
            convert(outFile, resp, convert);
        } else {
            output(outFile, resp);
        }
    }
    
}

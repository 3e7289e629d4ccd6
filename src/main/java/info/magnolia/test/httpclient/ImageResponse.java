/*
 * Wraps an OkHttp response and lazily measures the image it carries. dimension() parses on its
 * first call and caches the result, because parsing reads the body stream, which OkHttp allows to
 * be consumed only once. After dimension() has run, the body returned by body() has already been
 * read.
 */
package info.magnolia.test.httpclient;

import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.Dimension;

/**
 * Represents a response from server containing an image and delivers its relevant data.
 */
public class ImageResponse {
    private Response response;
    private Dimension dimension = null;

    protected ImageResponse(Response response) {
        this.response = response;
    }

    /**
     * Returns body or null if there is no response body.
     */
    public ResponseBody body() {
        return response.body();
    }

    /**
     * Returns an image's dimension.
     */
    public Dimension dimension() throws Exception {
        // A failed parse throws before the assignment, so the field stays null.
        if (dimension == null) {
            dimension = parseImageData(response);
        }
        return dimension;
    }

    private static Dimension parseImageData(Response response) throws Exception {
        Dimension dimension =  null;
        if (response.body() == null) {
            throw new Exception("Response is corrupt, likely the connection was broken before anything was written to the response stream.");
        }
        // For a Content-Type of image/png, type() gives "image" and subtype() gives "png", and the
        // subtype then selects the ImageIO reader.
        String responseType = response.body().contentType().type();
        if (!responseType.toLowerCase().startsWith("image")) {
            throw new Exception("Response does not contain an image");
        }

        ImageReader reader = null;
        String imgFormatName = response.body().contentType().subtype();
        if (StringUtils.isNotBlank(imgFormatName)) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(imgFormatName);
            if (readers != null && readers.hasNext()) {
                // Only the first reader for the format is used, and the width and height come from
                // its lowest-indexed image.
                reader = readers.next();
                try (InputStream is = response.body().byteStream();
                     ImageInputStream iis = ImageIO.createImageInputStream(is)) {
                    reader.setInput(iis);
                    dimension = new Dimension(reader.getWidth(reader.getMinIndex()),
                            reader.getHeight(reader.getMinIndex()));
                }
            }
        }
        // reader stays null when the subtype is blank or ImageIO has no reader for it, so both
        // cases end here.
        if (reader == null) {
            throw new Exception("Failed to evaluate the image format. Cannot read image data");
        }
        return dimension;
    }

}

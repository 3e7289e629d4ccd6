/*
 * Tests ImageResponse with responses built in memory, so no server is needed. A real PNG must give
 * its width and height, and a body that is not an image must fail with a set message.
 */
package info.magnolia.test.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.Dimension;

class ImageResponseTest {

    @Test
    void pngGivesItsSize() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Writes a 7 by 3 pixel image as PNG, so the expected dimension is known exactly.
        ImageIO.write(new BufferedImage(7, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        assertEquals(new Dimension(7, 3), new ImageResponse(response("image/png", png.toByteArray())).dimension());
    }

    @Test
    void htmlAndUnknownImageTypeAreRefused() {
        // A text/html response is refused before any image data is read, with its own message.
        Exception html = assertThrows(Exception.class, () -> new ImageResponse(response("text/html", new byte[1])).dimension());
        assertEquals("Response does not contain an image", html.getMessage());
        // An image content type whose single byte no reader understands fails while reading the
        // data, with a different message.
        Exception unknown = assertThrows(Exception.class, () -> new ImageResponse(response("image/x-unknown", new byte[1])).dimension());
        assertEquals("Failed to evaluate the image format. Cannot read image data", unknown.getMessage());
    }

    /**
     * Builds a response without a network call; OkHttp requires a request, a protocol, a message
     * and a code before build succeeds, so each is set even though the tests read only the content
     * type and body.
     */
    private static Response response(String contentType, byte[] body) {
        return new Response.Builder()
                .request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1)
                .code(200)
                .message("OK")
                .body(ResponseBody.create(MediaType.parse(contentType), body))
                .build();
    }
}

/*
 * Checks ImageLib's image work on the device-like setup HostExample.start() builds: each test gets
 * a fresh activity and media table, writes bitmaps to external storage and registers their paths
 * as MediaStore rows, or fetches from a local HTTP server that serves one 4x4 green PNG. Every
 * call goes through call(), so background work finishes before files, rows, broadcasts and
 * messages are checked.
 */
package com.mivirio.lib;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import static com.zenbevio.plugin.example.HostExample.call;
import static com.zenbevio.plugin.example.HostExample.messages;
import static com.zenbevio.plugin.example.HostExample.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLibTest {

    private HttpServer server;
    private byte[] png;
    private String pictures;

    @Before
    public void startGameAndServer() throws Exception {
        // start() comes first, as it registers the media provider that register() inserts into.
        start();
        // Ends in a slash, so pictures + "cover.png" matches the full paths ImageLib reports.
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PictureBook/";

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument, so the served bytes decode back to
        // exactly Color.GREEN.
        solid(4, 4, Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        png = bytes.toByteArray();
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only paths under /files/ get the PNG; anything else is a 404 whose length -1 means
            // no body is sent.
            boolean found = exchange.getRequestURI().getPath().startsWith("/files/");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) {
                exchange.getResponseBody().write(png);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Files go to the root of external storage, not into PictureBook, and the absolute path is
     * returned for ImageLib or register().
     */
    private static String write(Bitmap bitmap, String name, Bitmap.CompressFormat format) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file.getPath();
    }

    private static Uri register(String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void composesAFramedPhoto() throws Exception {
        // A 100×80 white base; the red 20×10 frame goes at (5, 5) unturned, and both frames keep
        // scale 1.
        String base = write(solid(100, 80, Color.WHITE), "base.png", Bitmap.CompressFormat.PNG);
        String red = write(solid(20, 10, Color.RED), "red.png", Bitmap.CompressFormat.PNG);
        String blue = write(solid(30, 10, Color.BLUE), "blue.png", Bitmap.CompressFormat.PNG);

        // The blue frame, turned by 90 degrees, stands 10 wide and 30 tall at (60, 40).
        call(() -> ImageLib.Synthetic(base, 0, new String[] {red, blue},
                new float[] {5, 60}, new float[] {5, 40}, new float[] {0, 90}, new float[] {1, 1}));

        File[] photos = new File(Environment.getExternalStorageDirectory(), "MyPhoto").listFiles();
        assertEquals(1, photos.length);
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        assertEquals(100, photo.getWidth());
        // (15, 10) lies inside the red frame's x 5–25, y 5–15; (65, 65) inside the turned blue
        // frame's x 60–70, y 40–70; (85, 45) in neither, so it stays white.
        assertTrue(Color.red(photo.getPixel(15, 10)) > 200 && Color.blue(photo.getPixel(15, 10)) < 60);
        assertTrue(Color.blue(photo.getPixel(65, 65)) > 200 && Color.red(photo.getPixel(65, 65)) < 60);
        assertTrue(Color.blue(photo.getPixel(85, 45)) > 200 && Color.red(photo.getPixel(85, 45)) > 200);
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(photos[0].getPath(), row.getString(row.getColumnIndex(MediaStore.Images.Media.DATA)));
            // The composed photo is registered as a JPEG row whose _data is the written file's
            // path.
            assertEquals("image/jpeg", row.getString(row.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)));
        }
    }

    @Test
    public void readsTheExifOrientationOfARegisteredPhoto() throws Exception {
        String turned = write(solid(8, 8, Color.RED), "turned.jpg", Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(turned);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The plain copy is registered before the turned one, so the lookup by file name cannot
        // just take the first row.
        String plain = write(solid(8, 8, Color.RED), "plain.jpg", Bitmap.CompressFormat.JPEG);
        register(plain);
        register(turned);

        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, call(() -> ImageLib.rotateByExif("turned.jpg")));
        // A file with no orientation tag gives 0, not ORIENTATION_NORMAL.
        assertEquals(0, call(() -> ImageLib.rotateByExif("plain.jpg")));
    }

    @Test
    public void turnsAGalleryUriIntoAPath() throws Exception {
        String path = write(solid(8, 8, Color.RED), "gallery.jpg", Bitmap.CompressFormat.JPEG);
        // Another row goes in first, so the gallery image's id is 2 and the path has to come from
        // the row that id selects.
        register(write(solid(8, 8, Color.RED), "other.jpg", Bitmap.CompressFormat.JPEG));
        Uri uri = register(path);

        call(() -> ImageLib.getPath(uri.toString()));
        assertEquals("WebViewController.OnGetImageSavePath: " + path, messages().get(0));

        // A picker's document URI, from a documents provider for the same images.
        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = new ProviderInfo();
        documents.providerInfo.authority = "com.android.providers.media.documents";
        // The package manager is made to list a documents provider for the media documents
        // authority, as a device with a picker would.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        // The document id is "image:" plus the row id, e.g. "image:2", which has to lead back to
        // the same file as the gallery URI.
        Uri document = DocumentsContract.buildDocumentUri(documents.providerInfo.authority, "image:" + uri.getLastPathSegment());
        call(() -> ImageLib.getPath(document.toString()));
        assertEquals("WebViewController.OnGetImageSavePath: " + path, messages().get(1));
    }

    @Test
    public void savesAnImageFromAUrl() throws Exception {
        call(() -> ImageLib.savePictureForURL(url("/files/cover"), "cover", false));
        // With false the saved path comes back through displayMessage, with true through
        // OnGetImageSavePath; both files are named after the second argument plus ".png".
        call(() -> ImageLib.savePictureForURL(url("/files/cover"), "line", true));

        assertEquals(List.of("WebViewController.displayMessage: " + pictures + "cover.png",
                "WebViewController.OnGetImageSavePath: " + pictures + "line.png"), messages());
        Bitmap saved = BitmapFactory.decodeFile(pictures + "cover.png");
        assertEquals(Color.GREEN, saved.getPixel(1, 1));
    }

    @Test
    public void refusesAnImageOutsideItsFolderOrNotFound() throws Exception {
        // A name leading out of PictureBook and a URL the server answers with 404 both end in an
        // empty displayMessage and leave no file.
        call(() -> ImageLib.savePictureForURL(url("/files/cover"), "../x", false));
        call(() -> ImageLib.savePictureForURL(url("/missing"), "missing", false));

        assertEquals(List.of("WebViewController.displayMessage: ", "WebViewController.displayMessage: "), messages());
        assertFalse(new File(pictures + "../x.png").exists());
        assertFalse(new File(pictures + "missing.png").exists());
    }

    @Test
    public void downloadsAFileWithProgress() throws Exception {
        // The saved file is named after the URL's last path segment, "page.png" with the query
        // dropped, and the second argument plays no part in it.
        call(() -> ImageLib.savePictureForURL2(url("/files/book/page.png?v=2"), "ignored", true));

        assertEquals(List.of("WebViewController.OnGetImageSavePath: " + pictures + "page.png"), messages());
        assertArrayEquals(png, java.nio.file.Files.readAllBytes(new File(pictures + "page.png").toPath()));
        List<Intent> progress = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = progress.get(progress.size() - 1);
        assertEquals("DOWNLOAD_PROGRESS_ACTION", last.getAction());
        assertEquals(100, last.getIntExtra("completePercent", 0));
        assertEquals(png.length, last.getIntExtra("totalByte", 0));
        assertEquals("page.png", last.getStringExtra("filename"));

        call(() -> ImageLib.savePictureForURL2(url("/missing.png"), "ignored", false));
        // A 404 adds no message, so the one from the first download is still the only one.
        assertEquals(1, messages().size());
        assertFalse(new File(pictures + "missing.png").exists());
    }
}

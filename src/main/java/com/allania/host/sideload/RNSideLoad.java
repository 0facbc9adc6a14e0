/*
 * Scans the device's book and audiobook directories for sideloaded files and returns JSON
 * descriptions of them to JavaScript. It also offers helpers to copy a file, hash a file and save
 * an audio file's embedded cover as a jpg. Each candidate file becomes a JSONCreator task on a
 * fixed thread pool sized to the processor count, and the scan methods wait on the futures in
 * submission order, keeping only results that carry an "extension" key. JSONCreator merges
 * metadata and tags from SideloadDataExtractor with an MD5 from fileToMD5. resetLastHashes clears
 * the two stored listing digests that hasChanged compares against.
 */
package com.allania.host.sideload;

import android.media.MediaMetadataRetriever;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.allania.host.legacy.SideloadDataExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SideLoad util class for reading side load epub content from the device file system
 */
public class RNSideLoad extends ReactContextBaseJavaModule {

    /**
     * Extensions accepted by scanBooksDirectory, compared in lower case against the text after the
     * last dot.
     */
    private static final ArrayList<String> ALLOWED_TYPES = new ArrayList<String>() {{
        add("epub");
        add("pdf");
    }};

    /**
     * The only extension the recursive audiobook walk accepts.
     */
    private static final ArrayList<String> ALLOWED_TYPES_AUDIOBOOKS = new ArrayList<String>() {{
        add("mp3");
    }};

    private static ReactApplicationContext reactContext;
    /**
     * Threshold in bytes (1 MiB) for fileToMD5: files up to this size are hashed by content,
     * larger ones by their path string.
     */
    public static final long MAX_SIZE = 1024 * 1024;

    private static final String FILE_EXTENSION_EPUB = "epub";
    private static final String FILE_EXTENSION_PDF = "pdf";
    private static final String FILE_EXTENSION_MP3 = "mp3";

    /**
     * Digests of the last listing recorded for each content kind. Null means nothing is recorded
     * yet, so the next hasChanged call for that kind reports a change.
     */
    private byte[] lastHashAudioBooks;
    private byte[] lastHashBooks;

    /**
     * Hex-encodes two digits per byte. Adding 0x100 forces a leading digit that substring(1)
     * drops: 0x0a gives 266, then "10a", then "0a". The result is upper-cased, so a 16-byte MD5
     * gives 32 characters.
     */
    private static String convertHashToString(byte[] md5Bytes) {
        String returnVal = "";
        for (int i = 0; i < md5Bytes.length; i++) {
            returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return returnVal.toUpperCase();
    }

    /**
     * Returns the MD5 of the string's UTF-8 bytes, or null if any exception is thrown.
     */
    private static byte[] convertStringToHash(String string) {
        try {
            byte[] bytes = string.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            return md.digest(bytes);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Shared by both scans and by every JSONCreator task; its size is fixed from the processor
     * count when the module is built.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors());

    public RNSideLoad(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * Copies inputPath to outputPath in 1 KB chunks, replacing any existing output file. Resolves
     * true, or rejects with the message of the IOException caught. The nested try blocks close
     * only the streams that were opened; an IOException from a close inside a catch is handled by
     * the outer catch.
     */
    @ReactMethod
    public static void copyFile(String inputPath, String outputPath, Promise promise){
        InputStream inputStream;
        OutputStream outputStream;

        Boolean success = true;
        String result = "Could not copy file '" + inputPath + "' to '" + outputPath + "'";

        try {
            File inputFile = new File(inputPath);
            inputStream = new FileInputStream(inputFile);
            try {
                File outputFile = new File(outputPath);
                outputStream = new FileOutputStream(outputFile);
                try {
                    byte[] buffer = new byte[1024];
                    int read;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((read = inputStream.read(buffer)) > 0){
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.close();
                    inputStream.close();
                } catch (IOException e) {
                    outputStream.close();
                    inputStream.close();
                    success = false;
                    result = e.getMessage();
                }
            } catch (IOException e) {
                // Only the input stream is open here, because opening the output file failed.
                inputStream.close();
                success = false;
                result = e.getMessage();
            }
        } catch (IOException e) {
            success = false;
            result = e.getMessage();
        }

        if (!success){
            promise.reject(result);
        }
        else{
            promise.resolve(success);
        }
    }

    /**
     * Returns the upper-case hex MD5 of a file, or null if it cannot be opened or hashed. Above
     * MAX_SIZE the digest covers the path's bytes in the default charset instead of the content.
     * For example, a 5 MB file at "/x/a.mp3" hashes the string "/x/a.mp3", so its hash follows its
     * path, not its bytes.
     */
    public static String fileToMD5(String filePath) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            long size = inputStream.getChannel().size();
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            if (size <= MAX_SIZE) {
                int numRead = 0;
                // The loop ends when read returns -1; reads of zero bytes are not passed to the
                // digest.
                while (numRead != -1) {
                    numRead = inputStream.read(buffer);
                    if (numRead > 0)
                        digest.update(buffer, 0, numRead);
                }
            } else {
                digest.update(filePath.getBytes());
            }
            byte[] md5Bytes = digest.digest();
            return convertHashToString(md5Bytes);
        } catch (Exception e) {
            return null;
        } finally {
            // Close failures are ignored, because the hash or the null result is already decided.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /*
        Returns a list of File objects for any valid side load content
     */
    private List<Future<JSONObject>> getFilesListFromPath(String dirPath, List<Future<JSONObject>> filesList) {
        // Walks every subdirectory depth-first. Each mp3 file gets its JSONCreator task submitted
        // at once, so extraction runs while the walk continues. The same list is passed through
        // every recursive call and returned.
        File dir = new File(dirPath);

        if (dir.isDirectory()) {
            // listFiles returns null for an unreadable directory; that branch is skipped instead
            // of failing the scan.
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    filesList = getFilesListFromPath(files[i].getPath(), filesList);
                }
            }
        } else {
            String fullName = dir.getName();
            // With no dot, lastIndexOf gives -1 and "+ 1" yields the whole name, so "README" is
            // compared as is and rejected.
            String extension = fullName.substring(fullName.lastIndexOf('.') + 1);
            if (!ALLOWED_TYPES_AUDIOBOOKS.contains(extension.toLowerCase())) {
                return filesList;
            }

            JSONCreator jsonCreator = new JSONCreator(dir);
            filesList.add(executor.submit(jsonCreator));
        }

        return filesList;
    }

    /**
     * Compares an MD5 of the array's string form, which lists the file paths, with the stored
     * digest for the kind, and stores the new digest when they differ. The first call after a
     * reset returns true. Only the paths and their order count, so a file rewritten at the same
     * path leaves the result unchanged.
     */
    private boolean hasChanged(File[] filesList, boolean isAudioBooks){
        String name = Arrays.toString(filesList);
        byte[] lastHash = getHash(isAudioBooks);
        byte[] newHash = convertStringToHash(name);

        if (lastHash == null){
            setHash(newHash, isAudioBooks);
            return true;
        }
        else if (Arrays.equals(newHash, getHash(isAudioBooks))){
            return false;
        }
        else{
            setHash(newHash, isAudioBooks);
            return true;
        }
    }

    @Override
    public String getName() {
        return "RNSideLoad";
    }

    /*
        Extracts the embedded cover of the audio file and saves it as a jpg
        named after the file, in the same directory.

        returns the path of the saved cover, an empty string if there is no
        embedded picture, or null on error
     */
    @ReactMethod
    public void getCoverPathForAudioFile(String filePath, Promise promise) {
        File audioFile = new File(filePath);
        String returnPath = null;
        try {
            // "/m/book.mp3" gives "/m/book.jpg". A name without a dot makes substring throw, which
            // leaves returnPath null.
            String fileNameWithoutExtn = audioFile.getName().substring(0, audioFile.getName().lastIndexOf('.'));
            String finalImagePath = audioFile.getParent() + "/" + fileNameWithoutExtn + ".jpg";

            //create or get the new image, and save it
            returnPath = saveImageToStorageAndGetPath(filePath, finalImagePath);

        } catch (Exception e) {
            e.printStackTrace();
        }
        promise.resolve(returnPath);
    }

    @ReactMethod
    public void getMD5HashForFile(String filePath, Promise promise) {
        File file=new File(filePath);
        String returnHash = null;
        // A missing file resolves null without hashing; fileToMD5 can also yield null for an
        // unreadable file.
        if (file.exists()){
            returnHash = fileToMD5(filePath);
        }

        promise.resolve(returnHash);
    }

    private byte[] getHash(boolean isAudioBooks) {
        if (isAudioBooks){
            return lastHashAudioBooks;
        }
        return lastHashBooks;
    }

    /**
     * Clears both stored listing digests, so the next hasChanged call for either kind returns
     * true.
     */
    @ReactMethod
    public void resetLastHashes(){
        lastHashBooks = null;
        lastHashAudioBooks = null;
    }

    @ReactMethod
    public void scanAudioBooksDirectory(Promise promise) {
        JSONArray jsonArray = new JSONArray();

        // Futures are awaited in walk order, so the array follows the depth-first order. A task
        // whose get throws is printed and left out.
        List<Future<JSONObject>> files = getFilesListFromPath(StorageUtil.getAudioBooksPath(), new ArrayList<Future<JSONObject>>());

        for (int i = 0; i < files.size(); i++) {
            final Future<JSONObject> file = files.get(i);
            try {
                JSONObject json = file.get();
                // The key is absent when JSONCreator matched no known extension or hit a
                // JSONException before recording it.
                if (json.has("extension")) {
                    jsonArray.put(json);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        promise.resolve(jsonArray.toString());
    }

    @ReactMethod
    public void scanBooksDirectory(Promise promise) {
        JSONArray jsonArray = new JSONArray();
        // Only the top level of the books path is listed, unlike the recursive audiobook walk; a
        // null listing resolves "[]".
        File[] filesList = new File(StorageUtil.getBooksPath()).listFiles();

        List<Future<JSONObject>> files = new ArrayList<Future<JSONObject>>();
        if (filesList != null) {
            for (int i = 0; i < filesList.length; i++) {
                String path = filesList[i].toString();
                String extension = path.substring(path.lastIndexOf('.') + 1);
                if (ALLOWED_TYPES.contains(extension.toLowerCase())) {
                    JSONCreator jsonCreator = new JSONCreator(filesList[i]);
                    files.add(executor.submit(jsonCreator));
                }
            }

            for (int i = 0; i < files.size(); i++) {
                final Future<JSONObject> file = files.get(i);
                try {
                    JSONObject json = file.get();
                    if (json.has("extension")) {
                        jsonArray.put(json);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        promise.resolve(jsonArray.toString());
    }

    @Override
    public void finalize() {
        // Runs when the module is garbage-collected; tasks already queued still finish, but no new
        // ones are accepted.
        executor.shutdown();
    }

    /**
     * Reads the embedded picture with MediaMetadataRetriever and writes it to destinationPath.
     * Returns that path after handing the bytes to saveToStorage, or "" when there is no picture
     * or any exception is caught. The Base64 round trip yields the original bytes.
     */
    private String saveImageToStorageAndGetPath(String filePath, String destinationPath) {
        String localPath = "";
        try {
            MediaMetadataRetriever metadata = new MediaMetadataRetriever();
            metadata.setDataSource(filePath);
            byte[] artData = metadata.getEmbeddedPicture();
            metadata.release();
            if (null != artData) {
                String encodedImageString = Base64.encodeToString(artData, Base64.DEFAULT);
                byte[] imageBytes = Base64.decode(encodedImageString, Base64.DEFAULT);
                if (null != imageBytes) {
                    saveToStorage(destinationPath, imageBytes);
                    return destinationPath;
                }
            }
        } catch (Exception e) {
            Log.e("RNSideLoad", "Error savingImageAfter");
            e.printStackTrace();
        }
        return localPath;
    }

    /**
     * Writes the bytes to path, replacing any existing file. Open and write errors are logged and
     * not rethrown, while flush and close errors in finally reach the caller as IOException.
     */
    private void saveToStorage(String path, byte[] imageBytes) throws IOException {
        FileOutputStream fos = null;
        try {
            try {
                File imageFile = new File(path);
                fos = new FileOutputStream(imageFile);
                fos.write(imageBytes);
            } catch (Exception e) {
                Log.e("RNSideLoad", "Error saving image");
                e.printStackTrace();
            }
        } finally {
            if (fos != null) {
                fos.flush();
                fos.close();
            }
        }
    }

    private void setHash(byte[] newHash, boolean isAudioBooks){
        if (isAudioBooks){
            lastHashAudioBooks = newHash;
            return;
        }
        lastHashBooks = newHash;
    }

    /**
     * Builds one file's JSON description on a pool thread. It returns an empty object when the
     * path matches none of epub, pdf or mp3, or when extraction throws a JSONException. Other
     * exceptions escape call and surface from Future.get, where the scan methods catch and print
     * them.
     */
    private class JSONCreator implements Callable<JSONObject> {

        private final File file;

        public JSONCreator(File file) {
            this.file = file;
        }

        @Override
        public JSONObject call() {

            JSONObject json = new JSONObject();
            //do some work to create JSONObject
            try {
                final String extension = getExtension(file.toString());

                if (null != extension) {
                    SideloadDataExtractor sideloadDataExtractor = new SideloadDataExtractor();
                    // mp3 is the only extension treated as audio; epub and pdf are both extracted
                    // as books.
                    boolean isAudioBook = extension.compareTo("mp3") == 0;
                    final JSONObject data = sideloadDataExtractor.getDataForPath(file.getAbsolutePath(), isAudioBook);

                    // These getters throw JSONException when the extractor's result lacks the key,
                    // which leaves json empty.
                    final JSONObject metadata = data.getJSONObject("metadata");
                    final JSONArray tags = data.getJSONArray("tags");

                    json.put("isAppDir", false);
                    json.put("extension", extension);
                    // Hashing runs on the pool thread, so many files are hashed in parallel up to
                    // the pool size.
                    json.put("hash", fileToMD5(file.getAbsolutePath()));
                    json.put("lastModified", file.lastModified());
                    json.put("metadata", metadata);
                    json.put("tags", tags);
                    json.put("name", file.getName());
                    json.put("path", file.getAbsolutePath());
                    json.put("size", file.length());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json;
        }

        /**
         * Matches the ending case-insensitively without needing a dot, e.g. "/b/Story.EPUB" gives
         * "epub", and maps it to the lower-case constant.
         */
        private String getExtension(String bookPath) {
            if (bookPath.toLowerCase().endsWith("epub")) {
                return FILE_EXTENSION_EPUB;
            } else if (bookPath.toLowerCase().endsWith("pdf")) {
                return FILE_EXTENSION_PDF;
            } else if (bookPath.toLowerCase().endsWith("mp3")) {
                return FILE_EXTENSION_MP3;
            }

            return null;
        }
    }
}

package device;

/*
 * Stands in for Android's media provider (MediaStore, authority "media"), which Robolectric does
 * not have: the device's images are the files of its Pictures folder. It answers the images table
 * (_id, _data, datetaken, width, height) in the order the query names, a row of the thumbnails
 * table for each image (the image file itself serves as its thumbnail), and an insert of a new
 * image into Pictures (the file the app then writes through openFile). As on Android, only an app
 * holding READ_MEDIA_IMAGES is answered with the images.
 */
import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Comparator;

public class DeviceMediaStore extends ContentProvider {

    /** The device's Pictures folder, where its images are. */
    public static File getPictures() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        return folder;
    }

    private static File[] getImages() {
        File[] files = getPictures().listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean thumbnails = uri.getPath().contains("/thumbnails");
        MatrixCursor cursor = new MatrixCursor(projection);
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
            return cursor;
        }
        File[] images = getImages();
        // The rows in the order the query names ("COLUMN [ASC|DESC]"); an image keeps its id.
        Integer[] rows = new Integer[images.length];
        Arrays.setAll(rows, i -> i);
        if (sortOrder != null) {
            String[] order = sortOrder.trim().split("\\s+");
            Comparator<Integer> by = Comparator.comparing(i -> (Comparable) getColumn(images[i], i, order[0]));
            Arrays.sort(rows, order.length > 1 && order[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
        }
        for (int i : rows) {
            // A thumbnail row answers "image_id=?" for its image.
            if (thumbnails && (selectionArgs == null || !selectionArgs[0].equals(String.valueOf(i + 1)))) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                row[c] = getColumn(images[i], i, projection[c]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /** The value of a column of the images table for the image at that index (its id less one). */
    private static Object getColumn(File image, int index, String column) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), size);
        switch (column) {
            case MediaStore.Images.Media._ID: return index + 1L;
            case MediaStore.Images.Media.DATA: return image.getPath();
            case MediaStore.Images.Media.DATE_TAKEN: return image.lastModified();
            case MediaStore.Images.Media.WIDTH: return size.outWidth;
            case MediaStore.Images.Media.HEIGHT: return size.outHeight;
            default: return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString(MediaStore.Images.Media.DISPLAY_NAME);
        File file = new File(getPictures(), name != null ? name : System.currentTimeMillis() + ".png");
        try {
            file.createNewFile();
        } catch (java.io.IOException e) {
            return null;
        }
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Arrays.asList(getImages()).indexOf(file) + 1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File[] images = getImages();
        int index = (int) ContentUris.parseId(uri) - 1;
        if (index < 0 || index >= images.length) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(images[index], ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

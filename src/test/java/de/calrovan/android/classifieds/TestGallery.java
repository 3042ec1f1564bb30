package de.calrovan.android.classifieds;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's gallery (register it with Robolectric.setupContentProvider(TestGallery.class,
 * "media")): content://media/... items are the files a test put there.
 */
public final class TestGallery extends ContentProvider {

	static final List<File> FILES = new ArrayList<>();

	/** Puts a file into the gallery; returns its content URI, as the gallery's picker hands it back. */
	static Uri add(final File file) {
		FILES.add(file);
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + (FILES.size() - 1));
	}

	static File file(final Uri uri) {
		return FILES.get(Integer.parseInt(uri.getLastPathSegment()));
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args,
			final String order) {
		final MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
		cursor.addRow(new Object[] {file(uri).getPath()});
		return cursor;
	}

	/** The media scan the platform runs on a camera's file output. */
	@Override
	public Bundle call(final String method, final String path, final Bundle extras) {
		final Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, add(new File(path)));
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(final Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		return null;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] args) {
		return 0;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
		return 0;
	}
}

/*
 * Serves the single cached file verified-update.apk from the app cache directory, read-only,
 * through a content URI whose path must be exactly "/update.apk" with no query. It reports the
 * package-archive MIME type and answers openable-column queries, so another app can read the APK
 * by URI. Insert, update and delete always throw.
 */
package com.pelralin.pokerclockbeta;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
/**
 * Any other path, or any query, fails with FileNotFoundException, so callers cannot reach other
 * cache files.
 */
private File file(Uri uri) throws FileNotFoundException{if(!"/update.apk".equals(uri.getPath())||uri.getQuery()!=null)throw new FileNotFoundException();return new File(getContext().getCacheDir(),"verified-update.apk");}
@Override public boolean onCreate(){return true;}
@Override public String getType(Uri uri){return "application/vnd.android.package-archive";}
/**
 * Only mode "r" is accepted; "w", "rw" and similar modes are refused.
 */
@Override public ParcelFileDescriptor openFile(Uri uri,String mode)throws FileNotFoundException{if(!"r".equals(mode))throw new FileNotFoundException("Read only");return ParcelFileDescriptor.open(file(uri),ParcelFileDescriptor.MODE_READ_ONLY);}
/**
 * With no projection, the name and size columns are returned, and unrecognized columns stay null.
 * An invalid URI yields an empty cursor instead of null. A missing file reports size 0, because
 * File.length returns 0 in that case.
 */
@Override public Cursor query(Uri uri,String[] projection,String selection,String[] args,String sort){if(projection==null)projection=new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE};MatrixCursor cursor=new MatrixCursor(projection);try{File file=file(uri);Object[] row=new Object[projection.length];for(int i=0;i<projection.length;i++){if(OpenableColumns.DISPLAY_NAME.equals(projection[i]))row[i]="poker-clock-update.apk";if(OpenableColumns.SIZE.equals(projection[i]))row[i]=file.length();}cursor.addRow(row);}catch(FileNotFoundException ignored){}return cursor;}
@Override public Uri insert(Uri uri,ContentValues values){throw new UnsupportedOperationException();}
@Override public int update(Uri uri,ContentValues values,String selection,String[] args){throw new UnsupportedOperationException();}
@Override public int delete(Uri uri,String selection,String[] args){throw new UnsupportedOperationException();}
}

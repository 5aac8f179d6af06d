/*
 * Static Android helpers that download images into a folder named after the application label
 * under the public Pictures directory, composite and rotate bitmaps into a timestamped JPEG, read
 * EXIF orientation, and resolve content URIs to file paths. Most results go back to Unity through
 * UnitySendMessage to the WebViewController object, as either OnGetImageSavePath or
 * displayMessage, chosen by the isLineProc flag. Both download methods set the shared static ac
 * and pm fields from NativeMethod.getCurrentActivity() before they use them. Saved files are then
 * passed to MediaScannerConnection or inserted into MediaStore so the gallery can list them.
 */
package com.mivirio.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.mivirio.util.NativeMethod;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLib {
	
	/**
	 * Assigned afresh at the start of every savePictureForURL background task, and its connection
	 * manager is shut down when that task ends.
	 */
	private static HttpClient httpClient;
	private static HttpGet httpGet;
	
	//インスタンス生成出来ないようにprivateコンストラクタにしておく
    private ImageLib() {}
	/**
	 * Set by both download methods on the calling thread; the savePictureForURL background task
	 * and its onPostExecute read them later, so they hold the activity that was current at the
	 * latest call.
	 */
	static Activity ac;
	static PackageManager pm;
	/**
	 * Holds Pictures/<application label>/ with a trailing slash, rewritten by each
	 * savePictureForURL download.
	 */
	static String extStrageDir="";

	//合成処理
	public static void Synthetic(String basePath,float rotBase,String[] addPath,float[] x,float[] y,float[] rotFrame,float[] s){
		//対象はすべてファイル
		Bitmap baseImg = BitmapFactory.decodeFile(basePath);

		//結果を保存するBitmapを生成	
		Bitmap newImg = Bitmap.createBitmap(baseImg.getWidth(),baseImg.getHeight(), Bitmap.Config.ARGB_8888);
	    // The canvas draws straight into newImg, so every drawBitmap below changes the bitmap that
	    // is later rotated and saved.
	    Canvas canvas = new Canvas(newImg);
	    
	    //背景を書き込み
	    canvas.drawBitmap(baseImg, 0, 0,null);

    	Bitmap scaled,addImg;
	    //合成画像を順に書き込む
	    for(int i=0;i<addPath.length;i++){
	    	// addPath, x, y and rotFrame are read at the same index i, so the last three must be
	    	// at least as long as addPath.
	    	addImg = BitmapFactory.decodeFile(addPath[i]);
	    	
		    //マトリクスを生成
		    Matrix mtx = new Matrix();
		    //マトリクスに回転を渡す
		    mtx.postRotate(rotFrame[i]);
	    	
		    // Rotation is about the origin with filtering on, and createBitmap sizes the result to
		    // the rotated bounds, so x[i] and y[i] place the top-left of that bounding box.
		    // Example: a 100x50 image rotated 90 degrees becomes 50x100.
		    scaled = Bitmap.createBitmap(addImg, 0, 0, addImg.getWidth(), addImg.getHeight(), mtx, true);
		    
		    //描き込み
		    canvas.drawBitmap(scaled,x[i],y[i],null);
		    
		    // The decoded source is no longer needed once its rotated copy exists.
		    addImg.recycle();
	    }
	    
		    //マトリクスを生成
		    Matrix mtx = new Matrix();
		    //マトリクスに回転を渡す
		    mtx.postRotate(rotBase);
		    // Rotates the whole composite by rotBase; baseImg's width and height equal newImg's,
		    // because newImg was created with them.
		    scaled = Bitmap.createBitmap(newImg, 0, 0, baseImg.getWidth(), baseImg.getHeight(), mtx, true);
	    
		// An IOException from saving is only printed, so the caller gets no sign of failure.
		try {
			saveBitmap(scaled);
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	}
//==========================

    public static void savePictureForURL2(final String url,String fileName,boolean isLineProc)
    {
    	Log.d("savePictureForURL2::::", "START!!");
        //main thread で実行されるとネットワーク処理でexception
        try {
            int fileSize = 0;
            String downloadFilepath = "";
            // The application label becomes the folder name under Pictures, the same folder
            // savePictureForURL writes to.
            ac = NativeMethod.getCurrentActivity();
            pm = ac.getPackageManager();
            String applicationName = (String) pm.getApplicationLabel(ac.getApplicationInfo());

            Log.d("AAAA", "VVVVV");
            Log.d("url:::::", url+"");
            //file名を保存
            URL downloadURL = new URL(url);
            // Taken before connecting: the last path segment of the URL with any query string
            // removed.
            String downloadFile = getFilenameFromURL(downloadURL);

            //指定URLに接続(GET)
            HttpURLConnection con = (HttpURLConnection) downloadURL.openConnection();
            con.setAllowUserInteraction(false);
            //リダイレクトを許可
            con.setInstanceFollowRedirects(true);
            con.setRequestMethod("GET");
            con.connect();

            //レスポンスコード取得
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 lands in the empty HttpException catch, so neither
                // Unity nor the media scanner is notified.
                throw new HttpException();
            }

            //ファイルサイズを取得
            fileSize = con.getContentLength();

            //コンテンツを読み込む準備
            InputStream input = con.getInputStream();
            String envDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            downloadFilepath = envDir + "/" + applicationName + "/";

            Log.d("DownloadServiceDownloadServiceDownloadServiceDownloadService", downloadFilepath + "/" + downloadFile);
            //保存ディレクトリ作成
            makeDirectory(downloadFilepath);

            // FileOutputStream replaces any existing file of the same name.
            File file = new File(downloadFilepath, downloadFile);
            FileOutputStream fileOutput = new FileOutputStream(file);

            DataInputStream dataInput = new DataInputStream(input);
            DataOutputStream dataOutput = new DataOutputStream(new BufferedOutputStream(fileOutput));

            int downloadByte = 0;

            //読み込み開始
            byte[] buffer = new byte[4096];
            int len = 0;
            // Copies in chunks of up to 4096 bytes and broadcasts progress after each one, so a 1
            // MB download sends at least 256 broadcasts.
            while (-1 != (len = dataInput.read(buffer))) {
                dataOutput.write(buffer, 0, len);
                downloadByte += len;

                //進捗報告
                sendProgressBroadcast(fileSize,downloadByte, downloadFile);
            }

            //接続解除
            dataInput.close();
            // Closing the buffered stream flushes its last bytes to the file before scanning
            // begins.
            dataOutput.close();

            //サイズ不明の場合は最後に受信量を通知
            if (fileSize < 0) {
                // With an unknown length, the received byte count is passed as both maximum and
                // total, so a non-empty body reports 100 and an empty one reports -1.
                sendProgressBroadcast(downloadByte, downloadByte, downloadFile);
            }
        	
        	// Built from the same parts as downloadFilepath and downloadFile, so it names the file
        	// just written.
        	String savedFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()+"/"+applicationName+"/"+downloadFile;
        	String[] paths = {savedFilePath};  
        	// new String[1] passes a single null MIME type, leaving the scanner to infer it; the
        	// listener only logs the result.
        	MediaScannerConnection.scanFile(NativeMethod.getCurrentActivity().getApplicationContext(), paths, new String[1],  
				        	  new MediaScannerConnection.OnScanCompletedListener() { 
				 		@Override  
				 		public void onScanCompleted(String path, Uri uri)   {  
				 			Log.d("MediaScannerConnection", "Scanned " + path + ":"); 
				 			Log.d("MediaScannerConnection", "-> uri=" + uri); 
				 		} 
        	});
			// Both Unity callbacks receive the saved path; isLineProc only chooses which method is
			// called.
			if(isLineProc) {
				UnityPlayer.UnitySendMessage("WebViewController", "OnGetImageSavePath", savedFilePath);
			}
			else {
				UnityPlayer.UnitySendMessage("WebViewController", "displayMessage", savedFilePath);
			}

        } catch (IOException e) {
            //異常終了
        } catch (HttpException e) {
            //異常終了
        }
    }
//===========================
    public static void savePictureForURL(String url1,String fileName,boolean isLineProc){
    	
    	Log.d("savePictureForURL::::", "START!!");
    	// Captured on the calling thread because doInBackground and onPostExecute read them later.
    	ac = NativeMethod.getCurrentActivity();
    	pm = ac.getPackageManager();
    	
        // The network fetch runs in doInBackground and the Unity callback runs in onPostExecute;
        // args carries url1 then fileName.
        new AsyncTask<String, Void, String>(){
            @Override
            protected String doInBackground(String... args){
                String url = args[0];
                String outputFileName = args[1];
				String output = "";
				httpClient = new DefaultHttpClient();
				httpGet = new HttpGet();

				try{
					Bitmap tmpbmp;
					httpGet.setURI(new URI(url));
					HttpResponse response = httpClient.execute(httpGet);
					// Status codes below 400 are read; if decodeStream cannot decode the body it
					// returns null, the compress call then throws into the catch, and output stays
					// empty.
					if (response.getStatusLine().getStatusCode() < 400) {
						InputStream input = response.getEntity().getContent();
						tmpbmp = BitmapFactory.decodeStream(input);
						input.close();

						String applicationName = (String) pm.getApplicationLabel(ac.getApplicationInfo());
    					
    					//Picturesディレクトリのアプリ名配下に保存する
						extStrageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/"+applicationName+"/";
                        File sdcardDir = new File(extStrageDir);
                        if (!sdcardDir.exists()){sdcardDir.mkdirs();}
						// fileName is used unchanged with .png appended; for example "photo" gives
						// Pictures/<label>/photo.png.
						String outputFile = extStrageDir + outputFileName + ".png" ;
						Log.d("outputFile", ""+outputFile);
						// Rejects names such as ../x that resolve outside the folder once
						// canonicalised; the IOException is caught below and the result stays
						// empty.
						if (!isInsideDirectory(sdcardDir, new File(outputFile))) {
							throw new IOException("Invalid output file name: " + outputFileName);
						}
						
						//ファイルに保存
						BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
						tmpbmp.compress( Bitmap.CompressFormat.PNG, 100, out);
						out.close();
						
						// Set only after the PNG has been written and the stream closed, so any
						// earlier exception returns an empty string.
						output = outputFile;	//ファイルを返す
					}
				}catch (Exception e){
					e.printStackTrace();
				}
				// Runs after success and after a caught exception alike, releasing the client's
				// connections.
				httpClient.getConnectionManager().shutdown();

                return output;
            }

            @Override
            protected void onPostExecute(String result){
				// Unity is called even when result is empty, so the receiving method has to treat
				// an empty string as failure.
				if(isLineProc) {
					UnityPlayer.UnitySendMessage("WebViewController", "OnGetImageSavePath", result);
				}
				else {
					UnityPlayer.UnitySendMessage("WebViewController", "displayMessage", result);
				}

				// Only a real path is scanned, using ac, the activity captured when the download
				// started.
				if(!result.isEmpty())
                {            
            		String[] paths = {result};  
            		MediaScannerConnection.scanFile(ac, paths, null, null);
                }
            }
        }.execute(url1,fileName,null);
    }

	/**
	 * Writes image as a quality-100 JPEG in MyPhoto/ under the external storage root, named by the
	 * current time to the second, then registers it in MediaStore; two saves within the same
	 * second share one name, so the later one replaces the earlier file.
	 */
	public static void saveBitmap(Bitmap image) throws IOException {
		String dir = Environment.getExternalStorageDirectory().getPath() + "/MyPhoto/";   // 保存先ディレクトリ

		File file = null;
		String fname = "";
		String fpath = "";

		// フォルダ作成
		try{
			file = new File(dir);
			if (!file.exists()) {
				// mkdir creates only the final folder; if it cannot, opening the FileOutputStream
				// below throws.
				file.mkdir();
			}
		}
		catch (SecurityException e) {
			e.printStackTrace();
			throw e;
		}

		// 画像保存パス
		Date mDate = new Date();
		// A time of 15:04:05 gives a name ending in _150405.jpg.
		SimpleDateFormat fileNameDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
		fname = fileNameDate.format(mDate) + ".jpg";
		fpath = file.getAbsolutePath() + "/" + fname;

		try {
			// ファイル保存
			FileOutputStream out = new FileOutputStream(fpath);
			image.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		// アンドロイドのデータベースへ登録
		// (登録しないとギャラリーなどにすぐに反映されない)
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		ContentValues values = new ContentValues();
		ContentResolver contentResolver = context.getContentResolver();
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.TITLE, fname);
		values.put(MediaStore.Images.Media.DATA, fpath);
		// The DATA column holds the absolute path so MediaStore can locate the file without a
		// separate scan.
		contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Finds a MediaStore path containing filePath through searchPath and returns the raw EXIF
	 * orientation tag of that file, or 0 when the tag is absent or reading it throws an
	 * IOException.
	 */
	public static int rotateByExif(String filePath){

		Context context = UnityPlayer.currentActivity.getApplicationContext();
		String imagePath = "";

		imagePath = searchPath(filePath);

		try {
			ExifInterface exifInterface = new ExifInterface(imagePath);
			int exifR = getExifInt(exifInterface, ExifInterface.TAG_ORIENTATION);
			Log.d("rotateByExif","exifInterface:" + exifInterface);
			Log.d("rotateByExif","exifR:" + exifR);

			return exifR;
		} catch (IOException e) {
			Log.d("rotateByExif","ERROR :: ");
		}

		return 0;


	}

	/**
	 * A missing tag maps to 0; a present value is parsed as a decimal integer.
	 */
	private static int getExifInt(ExifInterface ei, String tag) {
		String value = ei.getAttribute(tag);
		if (value == null) {
			return 0;
		}
		return Integer.parseInt(value);
	}

	/**
	 * Resolves a content URI to a file path and sends it to Unity's OnGetImageSavePath. For a
	 * document URI the text after the first colon of the document ID is used as the image _ID, so
	 * an ID of image:42 queries row 42 of external images; any other URI is queried directly for
	 * its DATA column.
	 */
	@SuppressLint("NewApi")
	public static void getPath(String uriString) {
		Log.d("getPath",uriString);
		//【補足】androidメタデータ（android.provider.MediaStore.MediaColumns）
		//androidのある画像のファイル名や、サムネイル、画像の取得日等の情報は、このメタデータに記録されています。
		//メタデータの情報取得するには、ContentProviderを使用して、Uriを参照する。
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		Uri imageUri = Uri.parse(uriString);
		ContentResolver cr = context.getContentResolver();
		Cursor cursor;
		String path = "";

		if (DocumentsContract.isDocumentUri(context, imageUri))
		{
			String wholeID = DocumentsContract.getDocumentId(imageUri);
			String id = wholeID.split(":")[1];
			cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] {MediaStore.Images.Media.DATA},
					MediaStore.Images.Media._ID + "=?",
					new String[] {id}, null);
			// If no row matches, path stays empty and Unity receives an empty string.
			if(cursor.moveToFirst()){
				path = cursor.getString(0);
			}
			cursor.close();
		}
		else{
			cursor = cr.query(imageUri, new String[] { MediaStore.Images.ImageColumns.DATA}, null, null, null);
			cursor.moveToFirst();
			path = cursor.getString(0);
			cursor.close();
		}
		Log.d("getPath",path);
		UnityPlayer.UnitySendMessage("WebViewController", "OnGetImageSavePath", path);

	}

	/**
	 * Walks the rows of the external images table and returns the value in the column at index 1
	 * of the first row where path occurs after the value's first character; with no match it
	 * returns an empty string.
	 */
	public static String searchPath(String path){
		String imagePath = "";

		Context context = UnityPlayer.currentActivity.getApplicationContext();
		Uri uriExternal = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		ContentResolver resolverExternal = context.getContentResolver();

		Cursor cursorExternal = resolverExternal.query(uriExternal, null, null, null, null);
		cursorExternal.moveToFirst();

		String[] paths = new String[cursorExternal.getCount()];

		for (int n = 0; n < paths.length; n++){

			paths[n] = cursorExternal.getString(1);
			Log.d("UNITY :: searchPath :: ", cursorExternal.getString(1));
			if (cursorExternal.getString(1).indexOf(path) > 0){
				imagePath = cursorExternal.getString(1);
				break;
			}

			cursorExternal.moveToNext();

		}
		cursorExternal.close();
		return imagePath;
	}


	//URLから最後部分のパス（4ch.dat)とかを取得する。
	protected static String getFilenameFromURL(URL url){
		// getFile keeps the query, which is split off below: /img/a.png?size=2 yields a.png, and a
		// path ending in a slash yields the segment before it, since split drops trailing empty
		// strings.
		String[] segments = url.getFile().split("/");
		//URLの最後のパスをファイル名とする
		String filename = segments[segments.length-1];
		//クエリストリングは無視とする
		if (filename.indexOf("?") > -1) {
			filename = filename.substring(0, filename.indexOf("?"));
		}
		return filename;
	}

	//ファイルが指定ディレクトリ配下にあるかを確認する
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		// Canonical paths have .. and symbolic links resolved before the comparison.
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// A trailing separator is added so that a sibling such as Pictures/App2 does not count as
		// inside Pictures/App.
		return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
	}

	//ディレクトリ作成
	public static boolean makeDirectory(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			// Returns the result of mkdirs when the path is created, and true when the path
			// already exists, even if it is a file.
			return dir.mkdirs();
		}
		return true;
	}

	//ダウンロード進捗通知
	protected static void sendProgressBroadcast(int maxByte, int totalByte, String filename) {
		Intent intent = new Intent();
		int percentProgress;
		// A negative size means the length is unknown, since getContentLength() returns -1 then,
		// and progress is reported as -1. So is an empty body of unknown length, as 0 bytes of 0
		// give no percentage.
		if (maxByte <= 0) {
			percentProgress = -1;
		} else {
			// Computed in long so the product cannot overflow int: 2048 of 4096 bytes gives 50.
			percentProgress = (int) ((long) totalByte * 100 / maxByte);
		}
		Log.d("sendProgressBroadcast",""+percentProgress);
		intent.putExtra("completePercent", percentProgress);
		intent.putExtra("totalByte", totalByte);
		intent.putExtra("filename", filename);
		intent.setAction("DOWNLOAD_PROGRESS_ACTION");
		// Each broadcast carries the three extras above under the DOWNLOAD_PROGRESS_ACTION action,
		// sent from the current activity's base context.
		NativeMethod.getCurrentActivity().getBaseContext().sendBroadcast(intent);
	}

}

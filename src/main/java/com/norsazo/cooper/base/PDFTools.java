/*
 * Saves PDF bytes to the public Downloads directory and opens such files in an external viewer.
 * savePDFFile writes the file under the given name and returns its absolute path. openLocalPDF
 * takes a path, keeps only its file name, and opens the same-named file in Downloads if it exists.
 * Opening goes through a FileProvider content URI with read permission and a chooser. When no app
 * can handle it, an alert says so instead.
 */
package com.norsazo.cooper.base;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.AlertDialogs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PDFTools {

	public static final String PDF_MIME_TYPE = "application/pdf";

	private PDFTools() {
	}

	public static void openLocalPDF(Context context, String uri) {
		// Only the last path segment is used, so the file is always looked up in Downloads rather
		// than at the given path. A missing file is ignored without any message.
		String pdfFile = new File(uri).getName();
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), pdfFile);
		if (file.exists()) {
			openPDF(context, pdfFile);
		}
	}

	public static String savePDFFile(Context context, byte[] fileBytes, String filename) {

		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);

		// Any existing file with that name is replaced.
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
			FileOutputStream fileOutput = new FileOutputStream(file);
			fileOutput.write(fileBytes);
			fileOutput.close();
		} catch (IOException e) {
			// Failures are logged and not rethrown, and the path below is returned either way.
			Log.e("PDFTools", "Unable to save file as pdf", e);
		}

		return file.getAbsolutePath();
	}

	private static void openPDF(Context context, String pdfFile) {
		Intent intent = createOpenLocalPDFIntent(context, pdfFile);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			String title = context.getString(R.string.pdf_tools_no_dialog_header);
			AlertDialog.Builder dialog = AlertDialogs.newCustomTitleBuilder(context, title, 0);
			dialog.setCancelable(true).setInverseBackgroundForced(true).setMessage(R.string.pdf_tools_no_dialog_message);

			dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialog.create().show();
		}
	}

	private static Intent createOpenLocalPDFIntent(Context context, String pdfFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), pdfFile);
		// The app's package name serves as the FileProvider authority.
		Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName(), file);
		intent.setDataAndType(fileUri, PDF_MIME_TYPE);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The view intent is wrapped in a chooser with no title.
		return Intent.createChooser(intent, null);
	}

}

/*
 * Writes a Firestore document's bytes to a local file once a fetch succeeds. The result is read as
 * a DocumentSnapshot whose "bytes" field is a Blob, and its contents replace the named file in the
 * app files directory. Any failure, such as a missing field, a wrong type or a write error, is
 * logged with the file name, and the debug log line follows in every case.
 */
package app.data;

import android.util.Log;

import com.welriria.app.TappedApp;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.Blob;
import com.google.firebase.firestore.DocumentSnapshot;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class FileWriteCallback implements OnSuccessListener<Object> {
  public final String fileName;
  public FileWriteCallback(FirestoreManager fsm, String fileName) {
    this.fileName = fileName;
  }

  @Override
  public void onSuccess(Object o) {
    DocumentSnapshot snapshot = (DocumentSnapshot) o;
    try {
      Map<String, Object> map= snapshot.getData();
      File file = new File(TappedApp.filesDir.getPath(), fileName);

      Blob bd = (Blob) map.get("bytes");
      byte[] bytes = bd.toBytes();
      try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
           DataOutputStream dos = new DataOutputStream(bufferedOutputStream)) {
        dos.write(bytes);
      }
    }
    catch (Exception e) {
      Log.e("Firestore Manager", String.format("%s", fileName));
    }

    Log.d("Firestore Manager", String.format("%s", fileName));
  }
}

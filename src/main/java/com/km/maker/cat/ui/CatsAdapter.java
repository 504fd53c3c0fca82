/*
 * Lists saved cats from a JSON array whose entries carry an "id" and a "name". Each row shows the
 * name and a thumbnail read from external storage under a folder named by the id.
 */
package com.km.maker.cat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.km.maker.cat.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatsAdapter extends BaseAdapter {
	private static final String TAG = "KM";
	private JSONArray array;
	private Context context;

	public CatsAdapter(Context context, JSONArray array) {
		this.context = context;
		this.array = array;
	}

	@Override
	public int getCount() {
		// A null array gives an empty list instead of failing.
		return (array == null) ? 0 : array.length();
	}

	@Override
	public Object getItem(int position) {
		Object obj = null;
		try {
			// An index outside the array logs the stack trace and returns null.
			obj = array.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an id maps straight back to an array index.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {

			JSONObject obj = (JSONObject) array.get(position);
			View row = convertView;
			// A recycled row is reused, and only the image and text are reset.
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(this.context);

				row = inflater.inflate(R.layout.rowlayout, null);
			}
			ImageView image = (ImageView) row.findViewById(R.id.babyrowimage);
			TextView nameText = (TextView) row.findViewById(R.id.babyrowname);

			String finalPath = Environment.getExternalStorageDirectory()
					.toString() + context.getString(R.string.image_path);

			// decodeFile returns null when the thumbnail file is missing, which leaves the image
			// empty rather than failing.
			Bitmap thumbnail = BitmapFactory.decodeFile(finalPath + obj.getInt("id")
					+ "/thumbnail.png");

			image.setImageBitmap(thumbnail);
			nameText.setText(obj.getString("name"));

			return row;
		} catch (JSONException e) {
			Log.v(TAG, "Error while displaying row :", e);
		}
		// Reached only when the entry lacks "id" or "name" or is not an object.
		return null;
	}

}

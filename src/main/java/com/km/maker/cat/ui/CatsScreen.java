/*
 * Shows the cats saved under the "cats1" preferences and key "catnames" as a list. Tapping a row
 * loads that cat's saved background id and its base and listening images into Cat's static fields,
 * then opens TalkingCat. The folder layout read here is image_path followed by the id, the same
 * one CatsAdapter reads thumbnails from.
 */
package com.km.maker.cat.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.km.maker.cat.R;
import com.km.util.JSONSharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatsScreen extends Activity {

	private static final String TAG = "KM";

	private ListView catsList;

	private TextView txtinspick=null;
	private TextView txtnobaby=null;
	private Button button=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.babies);
		catsList = (ListView) findViewById(R.id.allbabies);
		txtinspick = (TextView) findViewById(R.id.txtinspick);
		txtnobaby = (TextView) findViewById(R.id.txtnobaby);
		button=(Button) findViewById(R.id.backbabies);
		try {
			final JSONArray array = JSONSharedPreferences.loadJSONArray(this, "cats1", "catnames");
			// With nothing saved, the pick prompt is hidden and the empty message and back button
			// are shown.
			if (array==null){
				txtinspick.setVisibility(View.GONE);
				txtnobaby.setVisibility(View.VISIBLE);
				button.setVisibility(View.VISIBLE);
			}else{
				txtinspick.setVisibility(View.VISIBLE);
				txtnobaby.setVisibility(View.GONE);
				button.setVisibility(View.GONE);
			}
			// The adapter accepts a null array and shows no rows, so this line also runs when
			// nothing is saved.
			final CatsAdapter adapter=new CatsAdapter(this, array);
			catsList.setAdapter(adapter);

			catsList
			.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view,
						int pos, long id) {
					try {
						// pos indexes the same array the adapter shows, so the row and the entry
						// match.
						JSONObject obj = (JSONObject) array.get(pos);

						// A new empty Cat replaces whatever Player left. Only the static fields
						// below are filled, not the layer bitmaps.
						Player.cat=new Cat();

						Cat.background = obj.getInt("back");

						String finalPath = Environment.getExternalStorageDirectory()
								.toString() + getString(R.string.image_path);

						// The id picks the folder, e.g. id 3 reads image_path + "3/base.png". A
						// missing file decodes to null.
						Cat.base = BitmapFactory.decodeFile(finalPath + obj.getInt("id") + "/base.png");

						Cat.listening = BitmapFactory.decodeFile(finalPath + obj.getInt("id") + "/listening.png");

						startActivity(new Intent(CatsScreen.this,TalkingCat.class));
					} catch (Exception e) {
					}
				}
			});

		} catch (JSONException e) {
			// If loading fails, no adapter or click handler is set and the list stays empty.
			Log.d(TAG, "Error gettingJSON Array:", e);
		}
	}

	public void onBack(View v) {
		finish();
	}
}

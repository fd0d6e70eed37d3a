/*
 * A form for editing an existing video's category, language, sort number, year and tags and
 * sending the update to the server. onCreate takes the VideoItem from the launching intent and
 * fills four spinners from the fixed arrays. It then preselects each spinner from the item's
 * values and writes the item's tags as "#tag " text. onSubmit maps spinner positions back into the
 * same arrays, validates the values and writes them into that same VideoItem. It then sends the
 * item with apiService.updateVideo and closes the screen only when the server reports success.
 */
package com.jaltenor.statusvideo.Activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.jaltenor.statusvideo.Helper.ApiService;
import com.jaltenor.statusvideo.Helper.NetworkUtils;
import com.jaltenor.statusvideo.Helper.ServiceLocator;
import com.jaltenor.statusvideo.R;
import com.jaltenor.statusvideo.model.VideoItem;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.DecimalFormat;
import java.util.Arrays;

public class EditActivity extends AppCompatActivity {

ProgressDialog progressDialog;
Spinner sortSpinner,yearSpinner,languageSpinner,categorySpinner;
EditText tagsInput;
VideoItem videoModel;
private ApiService apiService;
/**
 * Index 0 of each options array is the "Select" placeholder, which validateFields rejects.
 */
String[] languages={"Select","Tamil","English","Hindi","Telugu","Malayalam","Others"};
    /**
     * Fails when the tags text is empty or any choice is empty or "Select" (compared ignoring
     * case), and shows one toast for all of them.
     */
    private boolean validateFields(String tags,String selectedLang,String selectedCat,String selectedSort,String selectedYear){
        if(tags.isEmpty() || selectedLang.isEmpty() || selectedLang.equalsIgnoreCase("Select") || selectedCat.isEmpty() || selectedCat.equalsIgnoreCase("Select") || selectedSort.isEmpty() || selectedSort.equalsIgnoreCase("Select")
                || selectedYear.isEmpty() || selectedYear.equalsIgnoreCase("Select")){
            Toast.makeText(this,"Fields are Mandatory",Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    String[] categoryOptions={"Select","Mom","Dad","Motivational","Entertainment","Love","Dance","Funny","Friends","Devotional","Heart Broken","Anime","BGM","Audio Only","Dialogues","Sports","Musically","Tik Tok","Memes"};
    /**
     * Every entry except the placeholder must be numeric, since onSubmit parses the choice with
     * Double.parseDouble.
     */
    String[] sortOptions={"Select","1","2","3"};
    String[] yearOptions={"Select","1980","1990","2000"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait..");
        apiService = ServiceLocator.getClient().create(ApiService.class);
        tagsInput = (EditText) findViewById(R.id.editTags);
        videoModel=(VideoItem) getIntent().getSerializableExtra(getString(R.string.videoModel));
        categorySpinner=(Spinner)findViewById(R.id.spinnerCat);
        languageSpinner=(Spinner)findViewById(R.id.spinnerLang);
        sortSpinner=(Spinner)findViewById(R.id.sortNo);
        yearSpinner=(Spinner)findViewById(R.id.yearNo);

        ArrayAdapter langAdapter=new ArrayAdapter(this,android.R.layout.simple_spinner_item,languages);
        langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(langAdapter);

        ArrayAdapter catAdapter=new ArrayAdapter(this,android.R.layout.simple_spinner_item,categoryOptions);
        catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(catAdapter);

        ArrayAdapter sortAdapter=new ArrayAdapter(this,android.R.layout.simple_spinner_item,sortOptions);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sortAdapter);

        ArrayAdapter yearAdapter=new ArrayAdapter(this,android.R.layout.simple_spinner_item,yearOptions);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearAdapter);
        // Turns stored doubles into spinner text without a trailing ".0". Example: a year of
        // 1990.0 formats as "1990" and a sort number of 2.0 as "2", matching the option strings.
        DecimalFormat df=new DecimalFormat("0.##");
        categorySpinner.setSelection(NetworkUtils.getIndex(categorySpinner,videoModel.getCategory()));
        languageSpinner.setSelection(NetworkUtils.getIndex(languageSpinner,videoModel.getLanguage()));
        sortSpinner.setSelection(NetworkUtils.getIndex(sortSpinner,df.format(videoModel.getSortNo())));
        yearSpinner.setSelection(NetworkUtils.getIndex(yearSpinner,df.format(videoModel.getYear())));
        StringBuilder tagSb=new StringBuilder();
        if(videoModel.getTags()!=null) {
            // Removes empty, single-space and null entries from the item's own tag list, so they
            // do not show up as a bare "#". Example: ["love", " ", "sad"] becomes "#love #sad ".
            videoModel.getTags().removeAll(Arrays.asList("", null));
            videoModel.getTags().removeAll(Arrays.asList(" ", null));
            for (String tag : videoModel.getTags()) {
                tagSb.append("#").append(tag.trim()).append(" ");
            }
        }
        else{
            tagSb.append("");
        }
        tagsInput.setText(tagSb.toString());
    }

    public void onSubmit(View view) {
        String tags=tagsInput.getText().toString();
        // Selected positions index straight into the arrays the adapters were built from, so the
        // two must stay the same.
        String selectedLang=languages[languageSpinner.getSelectedItemPosition()];
        String selectedCat=categoryOptions[categorySpinner.getSelectedItemPosition()];
        String selectedSort=sortOptions[sortSpinner.getSelectedItemPosition()];
        String selectedYear=yearOptions[yearSpinner.getSelectedItemPosition()];
        if(validateFields(tags,selectedLang,selectedCat,selectedSort,selectedYear)) {
            // Leading '#' marks are stripped and the rest become commas. Example: "#love #sad "
            // becomes "love ,sad", which splits into ["love", "sad"]: the spaces around each comma
            // are dropped with it.
            while(!tags.isEmpty() && tags.charAt(0)=='#'){
                // If the text was only '#' marks, the loop strips it to "". Splitting that gives a
                // list with one empty tag, because validation already passed on the original text.
                tags=tags.substring(1,tags.length());
            }
            String tagList = tags.replace('#', ',');
            videoModel.setCategory(selectedCat);
            // Cannot meet the "Select" placeholder here, since validateFields already rejected it.
            videoModel.setSortNo(Double.parseDouble(selectedSort));
            videoModel.setLanguage(selectedLang);
            videoModel.setTags(Arrays.asList(tagList.trim().split("\\s*,\\s*")));
            videoModel.setYear(Double.parseDouble(selectedYear));
            progressDialog.show();
            // The dialog is dismissed on both callbacks. The screen closes only when the answer is
            // a success, and otherwise shows the error message.
            apiService.updateVideo(videoModel.getId(),videoModel).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    progressDialog.dismiss();
                    if(response.isSuccessful()){
                        Toast.makeText(EditActivity.this,"Video Updated Successfully",Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(EditActivity.this,getString(R.string.error),Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    progressDialog.dismiss();
                    // Shows the failure's own message rather than the generic error string.
                    Toast.makeText(EditActivity.this,t.getMessage(),Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}

/*
 * Collects metadata for a video and uploads it together with the file as one multipart request.
 * The user picks a video through a system chooser, and the result is turned into a file path kept
 * in videoPath. The four spinners are backed by string arrays whose first entry is a placeholder.
 * onSubmit validates the choices, builds the request parts and enqueues ApiService.uploadVideo.
 * The callback then resets the form in a way that depends on the outcome.
 */
package com.jaltenor.statusvideo.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltenor.statusvideo.Helper.ApiService;
import com.jaltenor.statusvideo.Helper.MediaUtils;
import com.jaltenor.statusvideo.Helper.ServiceLocator;
import com.jaltenor.statusvideo.R;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;

public class UploadActivity extends AppCompatActivity {

    EditText tagsInput;
    TextView pathText;
    Spinner languageSpinner, categorySpinner, sortSpinner, yearSpinner;
    /**
     * Index 0 of every array is the placeholder "Select", which each spinner shows first and
     * validateFields rejects. onSubmit maps the selected position back to these arrays, so each
     * array must match its adapter's order.
     */
    String [] languages = {"Select", "Tamil","English","Hindi","Telugu","Malayalam","Others"};
    String [] categories = {"Select", "Mom","Dad","Motivational","Entertainment",
            "Love","Dance","Funny","Friends","Devotional", "Heart Broken","Anime", "BGM", "Audio Only", "Dialogues",
            "Sports", "Musically", "Tik Tok", "Memes" };
    String [] sortNumbers = {"Select","1","2","3"};
    String [] years = {"Select","1980","1990","2000"};
    String videoPath;
    private ApiService uploadService;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait..");
        // The Retrofit service is created once for this screen and reused by every submit.
        uploadService = ServiceLocator.getClient().create(ApiService.class);

        tagsInput = findViewById(R.id.editTags);
        pathText = findViewById(R.id.pathLoad);
        categorySpinner = findViewById(R.id.spinnerCat);
        languageSpinner = findViewById(R.id.spinnerLang);
        sortSpinner = findViewById(R.id.sortNo);
        yearSpinner = findViewById(R.id.yearNo);

        ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, languages);
        langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(langAdapter);

        ArrayAdapter<String> catAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, categories);
        catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(catAdapter);

        ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, sortNumbers);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sortAdapter);

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, years);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearAdapter);
    }

    // Check for empty fields
    private boolean validateFields(String tags, String language, String category, String sortNo, String year) {
        // Tags only need to be non-empty, so a single space passes. A spinner value fails when it
        // is empty or equals "Select" in any letter case.
        if(tags.isEmpty() ||
                language.isEmpty() || language.equalsIgnoreCase("Select") ||
                category.isEmpty() || category.equalsIgnoreCase("Select") ||
                sortNo.isEmpty() || sortNo.equalsIgnoreCase("Select") ||
                year.isEmpty() || year.equalsIgnoreCase("Select"))
        {
            Toast.makeText(this, "Fields are Mandatory" , Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // Pick a video from mobile memory
    private void pickVideo() {

        try {
            Intent intent = new Intent();
            intent.setType("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // onActivityResult matches request code 100 to recognise this chooser's result.
            startActivityForResult(Intent.createChooser(intent, "Select Video"), 100);
        } catch (Exception e) {
        }
    }

   @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if(requestCode == 100) {
                // MediaUtils.getPath turns the returned URI into a file path. A later pick
                // replaces the earlier one.
                videoPath = MediaUtils.getPath(this, data.getData());
                pathText.setText(videoPath);
            }
        }
    }

    public void onSubmit(View view) {

        String tags = tagsInput.getText().toString();
        // Each position indexes the same array its adapter was built from, so the string matches
        // the item shown on screen.
        String language = languages[languageSpinner.getSelectedItemPosition()];
        String category = categories[categorySpinner.getSelectedItemPosition()];
        String sortNo = sortNumbers[sortSpinner.getSelectedItemPosition()];
        String year = years[yearSpinner.getSelectedItemPosition()];
        if(validateFields(tags, language, category, sortNo, year)) {

            // A video must have been picked before uploading
            if (this.videoPath == null) {
                Toast.makeText(this, "Fields are Mandatory" , Toast.LENGTH_SHORT).show();
                return;
            }

            File file = new File(this.videoPath);
            // OkHttp reads the file when it writes the request, and sends it under the field name
            // "file" with the file's own name.
            RequestBody videoFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            MultipartBody.Part videoPart = MultipartBody.Part.createFormData("file", file.getName(), videoFile);

            // An empty value is sent as the first argument of the upload call.
            RequestBody emptyData = RequestBody.create(MultipartBody.FORM, "");
            // Hash signs become commas, so "#love#fun" becomes ",love,fun". Spaces are left
            // unchanged.
            String sharpReplace = tags.replace( '#', ',');
            RequestBody tagsData = RequestBody.create(MultipartBody.FORM, sharpReplace);
            RequestBody languageData = RequestBody.create(MultipartBody.FORM, language);
            RequestBody categoryData = RequestBody.create(MultipartBody.FORM, category);
            RequestBody sortNoData = RequestBody.create(MultipartBody.FORM, sortNo);
            RequestBody yearData = RequestBody.create(MultipartBody.FORM, year.toString());

            progressDialog.show();
            // Retrofit runs the call off the main thread and delivers the callbacks on it, so the
            // callbacks can update views directly.
            uploadService.uploadVideo(emptyData, tagsData, categoryData, languageData, sortNoData, yearData, videoPart).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // An error answer keeps the form for another try. A success resets it to the
                    // placeholders and forgets the video, so the next upload starts fresh.
                    progressDialog.dismiss();
                    if (!response.isSuccessful()) {
                        Toast.makeText(UploadActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(UploadActivity.this, "Video Uploaded Successfully", Toast.LENGTH_SHORT).show();
                    tagsInput.setText("");
                    languageSpinner.setSelection(0);
                    categorySpinner.setSelection(0);
                    sortSpinner.setSelection(0);
                    yearSpinner.setSelection(0);
                    pathText.setText("");
                    videoPath = null;
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                    // A transport failure shows the exception message and clears the tags,
                    // language, category and shown path. sortSpinner, yearSpinner and videoPath
                    // keep their values, so the next submit reuses the same file.
                    progressDialog.dismiss();
                    Toast.makeText(UploadActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    tagsInput.setText("");
                    languageSpinner.setSelection(0);
                    categorySpinner.setSelection(0);
                    pathText.setText("");
                }
            });
        }
    }

    public void onUpload(View view) {
        // The picker opens only when isActionBlocked returns false. Otherwise this tap
        // picks nothing.
        if (!MediaUtils.isActionBlocked(this)) {
            pickVideo();
        }
    }
}

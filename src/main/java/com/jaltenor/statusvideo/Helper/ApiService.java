/*
 * Declares the video server's HTTP calls for Retrofit, which turns each annotated method into a
 * request relative to the client's base URL. The paged calls decode their JSON straight into
 * VideoItem lists through the Gson converter. Every other call hands back the raw body for the
 * caller to read and close. An upload sends each field as its own multipart form part beside the
 * file.
 */
package com.jaltenor.statusvideo.Helper;

import com.jaltenor.statusvideo.model.VideoItem;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The video server's calls. An empty or null filter means none.
 */
public interface ApiService {
    /** A JSON object: each key (a category) maps to its list of videos. */
    @GET("api/videos")
    Call<ResponseBody> getVideos();

    /**
     * The tests ask for page 0 with pageSize 30, so pages count from 0.
     */
    @GET("api/videos/page")
    Call<List<VideoItem>> getVideos(@Query("language") String language, @Query("category") String category,
                                    @Query("page") int page, @Query("pageSize") int pageSize);

    /**
     * Same paging as the call above, narrowed to one year sent as a whole number.
     */
    @GET("api/videos/year")
    Call<List<VideoItem>> getVideosByYear(@Query("language") String language, @Query("category") String category,
                                          @Query("page") int page, @Query("year") long year, @Query("pageSize") int pageSize);

    /**
     * Gson writes the item as the JSON body. Default Gson leaves null fields out but always sends
     * numbers, including 0.
     */
    @PUT("api/videos/{id}")
    Call<ResponseBody> updateVideo(@Path("id") String id, @Body VideoItem video);

    /**
     * The file part carries its own form name and file name, which the caller sets when it builds
     * the part.
     */
    @Multipart
    @POST("api/upload-video")
    Call<ResponseBody> uploadVideo(@Part("data") RequestBody data, @Part("tags") RequestBody tags,
                                   @Part("category") RequestBody category, @Part("language") RequestBody language,
                                   @Part("sortNo") RequestBody sortNo, @Part("year") RequestBody year,
                                   @Part MultipartBody.Part file);

    @POST("api/generate-image/{id}")
    Call<ResponseBody> generateImage(@Path("id") String id);

    @DELETE("api/videos/{id}")
    Call<ResponseBody> deleteVideo(@Path("id") String id);

    /**
     * name fills the last path segment under the base URL.
     */
    @GET("App/VideoEditor/Filter/{name}")
    Call<ResponseBody> getFilter(@Path("name") String name);
}

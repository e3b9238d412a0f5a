package com.ixrinor.pro.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.Transformer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.data.AbstractGuy;
import com.ixrinor.pro.data.BetaFeatures;
import com.ixrinor.pro.data.Frame;
import com.ixrinor.pro.data.FriendResponse;
import com.ixrinor.pro.data.FriendsResponse;
import com.ixrinor.pro.data.InsureCompanies;
import com.ixrinor.pro.data.JustResponse;
import com.ixrinor.pro.data.LowQualityVideos;
import com.ixrinor.pro.data.Storage;
import com.ixrinor.pro.data.UpdateNickResponse;
import com.ixrinor.pro.data.User;
import com.ixrinor.pro.data.UserSearchResponse;
import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.data.apiresponses.ChangePasswordResponse;
import com.ixrinor.pro.data.apiresponses.CheckEmailResponse;
import com.ixrinor.pro.data.apiresponses.CheckEnhacementsResponse;
import com.ixrinor.pro.data.apiresponses.ContinueUploadingResponse;
import com.ixrinor.pro.data.apiresponses.ProductAccountProIdsResponse;
import com.ixrinor.pro.data.apiresponses.ProductStorageIdsResponse;
import com.ixrinor.pro.data.apiresponses.PublicVideoResponse;
import com.ixrinor.pro.data.apiresponses.SaveFrameResponse;
import com.ixrinor.pro.data.apiresponses.StartUploadingResponse;
import com.ixrinor.pro.data.apiresponses.UpdateInsureCompanyResponse;
import com.ixrinor.pro.data.apiresponses.VideoGeopointsResponse;
import com.ixrinor.pro.data.apiresponses.VideoListResponse;
import com.ixrinor.pro.data.ar.LayersMarkersResponse;
import com.ixrinor.pro.data.ar.Neighbours;
import com.ixrinor.pro.data.errors.BaseError;
import com.ixrinor.pro.data.errors.ErrorCode;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.layers.Badge;
import com.ixrinor.pro.layers.LayersResponse;
import com.ixrinor.pro.layers.MarkersLoader;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.route.model.Point;
import com.ixrinor.pro.services.framesuploader.FramesPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Client of the app's cloud server. Every method goes through BaseApi.request(), so with
 * async = false it blocks and returns the parsed reply, and with async = true it returns null and
 * the reply arrives in the callback.
 * <p>
 * The base URL is Constants.getApiUrl(), read on every call. Upload chunks and cancels go to the
 * "server" the upload replies name. Reads are GET, changes are POST (form-urlencoded when async,
 * multipart when sync). Replies are JSON, errors as {"error":{"_code":CODE, field:CODE}}.
 * <p>
 * Signature ("sign" query parameter): the request's parameters other than files, byte arrays and
 * frames, sorted by key (then value), joined as k=v with "&amp;", followed by SIGN_SALT; the
 * lower-case hex md5 of that string. With a POST body the body parameters are signed, otherwise
 * the query parameters. A request made with the sign flag off sends an empty sign.
 */
public class Api extends BaseApi {

    // Paths on Constants.getApiUrl(); the two upload paths go to the upload server instead.
    private static final String USER_CHECK_EMAIL = "/api/user/check_email";
    private static final String USER_REGISTER = "/api/user/register";
    private static final String USER_LOGIN = "/api/user/login";
    private static final String USER_LOGOUT = "/api/user/logout";
    private static final String USER = "/api/user";
    private static final String USER_UPDATE = "/api/user/update";
    private static final String USER_STATUS = "/api/user/status";
    private static final String USER_GENDER = "/api/user/gender";
    private static final String USER_BADGE = "/api/user/badge";
    private static final String USER_NICKNAME = "/api/user/nickname";
    private static final String USER_CYCLE_RECORDING = "/api/user/cycle_recording";
    private static final String USER_ALLOW_SEARCH = "/api/user/allow_search";
    private static final String USER_PASSWORD = "/api/user/password";
    private static final String USER_DELETE = "/api/user/delete";
    private static final String PING = "/api/ping";
    private static final String STORAGE = "/api/storage";
    private static final String INSURANCE = "/api/insurance";
    private static final String INSURANCE_COMPANIES = "/api/insurance/companies";
    private static final String FEATURES = "/api/features";

    private static final String VIDEOS = "/api/videos";
    private static final String VIDEOS_DELETE = "/api/videos/delete";
    private static final String VIDEOS_PROTECT = "/api/videos/protect";
    private static final String VIDEOS_PUBLIC = "/api/videos/public";
    private static final String VIDEOS_GEOPOINTS = "/api/videos/geopoints";
    private static final String VIDEOS_INFO = "/api/videos/info";
    private static final String VIDEOS_INFO_LIST = "/api/videos/info_list";
    private static final String VIDEOS_FINISHED = "/api/videos/finished";
    private static final String FRAMES = "/api/frames";

    private static final String UPLOAD_CONTINUE = "/api/upload/continue";
    private static final String UPLOAD_SERVERS = "/api/upload/servers";
    private static final String UPLOAD_INIT = "/api/upload/init";
    private static final String UPLOAD_CHUNK = "/api/upload/chunk";
    private static final String UPLOAD_CANCEL = "/api/upload/cancel";

    private static final String FRIENDS = "/api/friends";
    private static final String FRIENDS_SEARCH = "/api/friends/search";
    private static final String FRIENDS_REQUEST = "/api/friends/request";
    private static final String FRIENDS_ACCEPT = "/api/friends/accept";
    private static final String FRIENDS_REMOVE = "/api/friends/remove";
    private static final String FRIENDS_ROUTE = "/api/friends/route";
    private static final String FRIENDS_WINK = "/api/friends/wink";
    private static final String NEIGHBOURS = "/api/neighbours";

    private static final String LAYERS = "/api/layers";
    private static final String LAYERS_MARKERS = "/api/layers/markers";
    private static final String LAYERS_DB = "/api/layers/db";

    private static final String PRODUCTS_STORAGE = "/api/products/storage";
    private static final String PRODUCTS_PRO = "/api/products/pro";
    private static final String PURCHASES = "/api/purchases";
    private static final String PURCHASES_CHECK = "/api/purchases/check";
    private static final String COINS_CASHOUT = "/api/coins/cashout";

    /** Appended to the sorted parameters before hashing, see the class comment. */
    private static final String SIGN_SALT = "ixrinor-pro-app";

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Turns a reply into the requested class with Jackson, ignoring keys the class does not know.
     * byte[] replies are handed over as they are.
     */
    private static class JacksonTransformer implements Transformer {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T transform(String url, Class<T> type, String encoding, byte[] data, AjaxStatus status) {
            if (data == null) {
                return null;
            }
            if (type == byte[].class) {
                return (T) data;
            }
            try {
                return MAPPER.readValue(data, type);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public Api(AQuery aq) {
        super(aq, new JacksonTransformer());
    }

    private static String url(String path) {
        return Constants.getApiUrl() + path;
    }

    /** BaseApi puts query values into the URL as they are, so free text is encoded here. */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    private static int flag(boolean value) {
        return value ? 1 : 0;
    }

    private static Map<String, Object> params() {
        return new TreeMap<>();
    }

    public CheckEmailResponse testEmail(String email, AjaxCallback<CheckEmailResponse> cb) {
        Map<String, Object> get = params();
        get.put("email", encode(email));
        return request(url(USER_CHECK_EMAIL), get, null, CheckEmailResponse.class, cb);
    }

    public User register(String email, String password, String password2, Object progress, AjaxCallback<User> cb) {
        Map<String, Object> post = params();
        post.put("email", email);
        post.put("password", password);
        post.put("password2", password2);
        return request(url(USER_REGISTER), null, post, User.class, cb, progress);
    }

    /**
     * remember is false for a guest sign-in: the server may then give a short-lived token.
     */
    public User login(String email, String password, boolean remember, Object progress, AjaxCallback<User> cb) {
        Map<String, Object> post = params();
        post.put("email", email);
        post.put("password", password);
        post.put("remember", flag(remember));
        return request(url(USER_LOGIN), null, post, User.class, cb, progress);
    }

    public JustResponse logout(AjaxCallback<JustResponse> cb) {
        return request(url(USER_LOGOUT), null, params(), JustResponse.class, cb);
    }

    public User getUser(AjaxCallback<User> cb) {
        return request(url(USER), null, null, User.class, cb);
    }

    /**
     * Sends the profile fields kept locally (status, gender, badge), for a retry after an update
     * that failed.
     */
    public JustResponse updateUser(AjaxCallback<JustResponse> cb) {
        Map<String, Object> post = params();
        post.put("signature", Prefs.getStatus(mContext));
        AbstractGuy.Gender gender = Prefs.getGender(mContext);
        if (gender != null) {
            post.put("gender", gender.name());
        }
        post.put("badge", Prefs.getCurrentBadge(mContext));
        return request(url(USER_UPDATE), null, post, JustResponse.class, cb);
    }

    public JustResponse updateUserStatus(String status, Object progress, AjaxCallback<JustResponse> cb) {
        Map<String, Object> post = params();
        post.put("signature", status);
        return request(url(USER_STATUS), null, post, JustResponse.class, cb, progress);
    }

    public JustResponse updateUserGender(AbstractGuy.Gender gender, Object progress, AjaxCallback<JustResponse> cb) {
        Map<String, Object> post = params();
        post.put("gender", gender.name());
        return request(url(USER_GENDER), null, post, JustResponse.class, cb, progress);
    }

    public JustResponse updateUserBadge(String badge, Object progress, AjaxCallback<JustResponse> cb) {
        Map<String, Object> post = params();
        post.put("badge", badge);
        return request(url(USER_BADGE), null, post, JustResponse.class, cb, progress);
    }

    public UpdateNickResponse updateNickname(String nickname, Object progress, AjaxCallback<UpdateNickResponse> cb) {
        Map<String, Object> post = params();
        post.put("nickname", nickname);
        return request(url(USER_NICKNAME), null, post, UpdateNickResponse.class, cb, progress);
    }

    /** Switches cyclic recording in the cloud. */
    public JustResponse updateUserInfo(boolean cycleRecording, Object progress, AjaxCallback<JustResponse> cb) {
        Map<String, Object> post = params();
        post.put("cycle_recording", flag(cycleRecording));
        return request(url(USER_CYCLE_RECORDING), null, post, JustResponse.class, cb, progress);
    }

    /** Allows or forbids search in the user's videos. */
    public JustResponse useMyVideo(boolean allow, Object progress, AjaxCallback<JustResponse> cb) {
        Map<String, Object> post = params();
        post.put("allow_search_in_my_videos", flag(allow));
        return request(url(USER_ALLOW_SEARCH), null, post, JustResponse.class, cb, progress);
    }

    public ChangePasswordResponse changePassword(String password, String newPassword, String newPassword2, Object progress, AjaxCallback<ChangePasswordResponse> cb) {
        Map<String, Object> post = params();
        post.put("password", password);
        post.put("new_password", newPassword);
        post.put("new_password2", newPassword2);
        return request(url(USER_PASSWORD), null, post, ChangePasswordResponse.class, cb, progress);
    }

    /** Deletes the account; the password confirms it. */
    public User delete(String password, Object progress, AjaxCallback<User> cb) {
        Map<String, Object> post = params();
        post.put("password", password);
        return request(url(USER_DELETE), null, post, User.class, cb, progress);
    }

    public JustResponse ping(AjaxCallback<JustResponse> cb) {
        return request(url(PING), null, null, JustResponse.class, cb);
    }

    public Storage getStorage(AjaxCallback<Storage> cb) {
        return request(url(STORAGE), null, null, Storage.class, cb);
    }

    public UpdateInsureCompanyResponse updateInsurance(String companyAlias, String contractId, String surname, Object progress, AjaxCallback<UpdateInsureCompanyResponse> cb) {
        Map<String, Object> post = params();
        post.put("company", companyAlias);
        post.put("contract_id", contractId);
        post.put("surname", surname);
        return request(url(INSURANCE), null, post, UpdateInsureCompanyResponse.class, cb, progress);
    }

    public InsureCompanies getInsureCompanies(AjaxCallback<InsureCompanies> cb) {
        return request(url(INSURANCE_COMPANIES), null, null, InsureCompanies.class, cb);
    }

    /** Insurers available around the given position. */
    public InsureCompanies getInsureCompanies(double lat, double lng, AjaxCallback<InsureCompanies> cb) {
        Map<String, Object> get = params();
        get.put("lat", lat);
        get.put("lng", lng);
        return request(url(INSURANCE_COMPANIES), get, null, InsureCompanies.class, cb);
    }

    /** The remote feature flags (e.g. the promo banner). */
    public BetaFeatures getFeatures(AjaxCallback<BetaFeatures> cb) {
        return request(url(FEATURES), null, null, BetaFeatures.class, cb);
    }

    /** One page of cloud videos, newest first. */
    public VideoListResponse videos(long offset, int limit, AjaxCallback<VideoListResponse> cb) {
        Map<String, Object> get = params();
        get.put("offset", offset);
        get.put("limit", limit);
        return request(url(VIDEOS), get, null, VideoListResponse.class, cb);
    }

    public JustResponse deleteVideo(int videoId, Object progress, AjaxCallback<JustResponse> cb) {
        Map<String, Object> post = params();
        post.put("id", videoId);
        return request(url(VIDEOS_DELETE), null, post, JustResponse.class, cb, progress);
    }

    /** A protected video is kept by cyclic recording in the cloud. */
    public JustResponse setVideoProtection(String uuid, boolean protect, AjaxCallback<JustResponse> cb) {
        Map<String, Object> post = params();
        post.put("uuid", uuid);
        post.put("protect", flag(protect));
        return request(url(VIDEOS_PROTECT), null, post, JustResponse.class, cb);
    }

    /** Opens public access to a video and returns its public link. */
    public PublicVideoResponse publicAccess(String uuid, Object progress, AjaxCallback<PublicVideoResponse> cb) {
        Map<String, Object> post = params();
        post.put("uuid", uuid);
        return request(url(VIDEOS_PUBLIC), null, post, PublicVideoResponse.class, cb, progress);
    }

    public VideoGeopointsResponse getVideoGeopoints(int videoId, AjaxCallback<VideoGeopointsResponse> cb) {
        Map<String, Object> get = params();
        get.put("id", videoId);
        return request(url(VIDEOS_GEOPOINTS), get, null, VideoGeopointsResponse.class, cb);
    }

    /**
     * Sends a batch of JPEG frames of a video being recorded, each as a part named "frame" whose
     * file name is its timestamp, with the latest geopoints and network states (JSON, or "" when
     * there is nothing) and the video's parameters. Always blocking: the key "frame" repeats, so
     * this goes through BaseApi.socketRequest, and token, v and sign are added here the way
     * request() adds them. Returns null when the request failed.
     */
    public SaveFrameResponse saveFrameSocket(List<Frame> frames, String timezone, String geoPoints, String networks,
                                             String guid, FramesPackageManager.VideoInfo videoInfo) {
        ArrayList<Pair<String, Object>> post = new ArrayList<>();
        for (Frame frame : frames) {
            post.add(new Pair<String, Object>("frame", frame));
        }
        post.add(new Pair<String, Object>("timezone", timezone));
        post.add(new Pair<String, Object>("geopoints", geoPoints));
        post.add(new Pair<String, Object>("networks", networks));
        post.add(new Pair<String, Object>("guid", guid));
        if (videoInfo != null) {
            post.add(new Pair<String, Object>("width", videoInfo.getWidth()));
            post.add(new Pair<String, Object>("height", videoInfo.getHeight()));
            post.add(new Pair<String, Object>("orientation", videoInfo.getOrientation()));
            post.add(new Pair<String, Object>("convert_to_mph", videoInfo.getConvertToMPH()));
            post.add(new Pair<String, Object>("has_subtitles", videoInfo.getHasSubtitles()));
        }
        if (Prefs.isAuthorized(mContext)) {
            post.add(new Pair<String, Object>("token", Prefs.getToken(mContext)));
        }
        String url = url(FRAMES);
        Map<String, Object> query = params();
        query.put("v", MyApplication.version);
        query.put("sign", getSign(url, post, true));
        try {
            return socketRequest(url + "?" + paramsToQuery(query), post, false, SaveFrameResponse.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tells the server that the live video ended. FrameUploader names these two parameters
     * videoSize and checksum, but its only caller (CORService) passes the camera facing and the
     * bad-driving report seconds ("12,40"), so they go out under those names.
     */
    public JustResponse videoFinished(String guid, int isFrontal, String badDrivingReports, AjaxCallback<JustResponse> cb) {
        Map<String, Object> post = params();
        post.put("guid", guid);
        post.put("is_frontal", isFrontal);
        post.put("bad_driving_reports", badDrivingReports);
        return request(url(VIDEOS_FINISHED), null, post, JustResponse.class, cb);
    }

    /** info is a string made by utils.Crypt. */
    public JustResponse sendVideoEncryptyedInfo(String info) {
        Map<String, Object> post = params();
        post.put("info", info);
        return request(url(VIDEOS_INFO), null, post, JustResponse.class, null);
    }

    /** The strings go as one JSON array. */
    public JustResponse sendVideoEncryptyedInfoList(List<String> infos) {
        Map<String, Object> post = params();
        post.put("infos", toJson(infos));
        return request(url(VIDEOS_INFO_LIST), null, post, JustResponse.class, null);
    }

    /** Uploads the server still holds open for this user. */
    public ContinueUploadingResponse uploadContinue() {
        return request(url(UPLOAD_CONTINUE), null, null, ContinueUploadingResponse.class, null);
    }

    /** Which of the given local videos to upload, and where. */
    public LowQualityVideos getVideoServers(Collection<String> guids, boolean lowQuality, boolean manual) {
        Map<String, Object> post = params();
        post.put("guids", toJson(guids));
        post.put("low_quality", flag(lowQuality));
        post.put("manual", flag(manual));
        return request(url(UPLOAD_SERVERS), null, post, LowQualityVideos.class, null);
    }

    /** Opens an upload of a local video; the reply names the server and the first chunk. */
    public StartUploadingResponse uploadInit(VideoSD video, String geoPoints, String md5, AjaxCallback<StartUploadingResponse> cb) {
        Map<String, Object> post = params();
        post.put("id", video.getGuid());
        post.put("file_size", new File(video.getVideo()).length());
        post.put("md5", md5);
        post.put("geopoints", geoPoints);
        post.put("date", video.getDate());
        post.put("time", video.getTime());
        post.put("timezone", video.getTimezone());
        post.put("timestamp", video.getTimestamp());
        post.put("duration", video.getDuration());
        post.put("location", video.getLocation());
        post.put("rotation", video.getRotation());
        post.put("is_frontal", video.isFrontal());
        post.put("convert_to_mph", video.getConvertToMPH());
        post.put("subtitles", flag(video.isSubtitlesEnabled()));
        return request(url(UPLOAD_INIT), null, post, StartUploadingResponse.class, cb);
    }

    /**
     * Sends bytes [from, from + chunkSize) of the video to the upload server. The reply gives the
     * next chunk; chunk_size 0 means the file is complete.
     */
    public StartUploadingResponse uploadChunk(String server, VideoSD video, int from, int chunkSize, byte[] data, AjaxCallback<StartUploadingResponse> cb) {
        Map<String, Object> post = params();
        post.put("id", video.getGuid());
        post.put("from_byte", from);
        post.put("chunk_size", chunkSize);
        post.put("file", data);
        return request(server + UPLOAD_CHUNK, null, post, StartUploadingResponse.class, cb);
    }

    public JustResponse cancelVideoUploading(String server, List<String> guids) {
        Map<String, Object> post = params();
        post.put("guids", toJson(guids));
        return request(server + UPLOAD_CANCEL, null, post, JustResponse.class, null);
    }

    public FriendsResponse getFriends(AjaxCallback<FriendsResponse> cb) {
        return request(url(FRIENDS), null, null, FriendsResponse.class, cb);
    }

    public UserSearchResponse searchFriends(String query, AjaxCallback<UserSearchResponse> cb) {
        Map<String, Object> get = params();
        get.put("query", encode(query));
        return request(url(FRIENDS_SEARCH), get, null, UserSearchResponse.class, cb);
    }

    public FriendResponse sendFriendRequest(long userId, AjaxCallback<FriendResponse> cb) {
        Map<String, Object> post = params();
        post.put("user_id", userId);
        return request(url(FRIENDS_REQUEST), null, post, FriendResponse.class, cb);
    }

    public FriendResponse acceptFriendship(long friendshipId, AjaxCallback<FriendResponse> cb) {
        Map<String, Object> post = params();
        post.put("friendship_id", friendshipId);
        return request(url(FRIENDS_ACCEPT), null, post, FriendResponse.class, cb);
    }

    public FriendResponse removeFriendship(long friendshipId, Object progress, AjaxCallback<FriendResponse> cb) {
        Map<String, Object> post = params();
        post.put("friendship_id", friendshipId);
        return request(url(FRIENDS_REMOVE), null, post, FriendResponse.class, cb, progress);
    }

    /** Shares the destination of my route with a user; the server delivers it as a "route" push. */
    public JustResponse sendFinishPointToUser(String userId, String senderName, Point end, String endName, Badge badge, AjaxCallback<JustResponse> cb) {
        Map<String, Object> post = params();
        post.put("user_id", userId);
        post.put("sender_name", senderName);
        post.put("lat", end.getLat());
        post.put("lng", end.getLon());
        post.put("end_name", endName);
        if (badge != null) {
            post.put("badge_data", badge.getData());
            post.put("badge_type", badge.getBadgeType().name());
        }
        return request(url(FRIENDS_ROUTE), null, post, JustResponse.class, cb);
    }

    /** The server delivers it as a "wink" push. */
    public JustResponse sendWinkToUser(String userId, String senderName, AjaxCallback<JustResponse> cb) {
        Map<String, Object> post = params();
        post.put("user_id", userId);
        post.put("sender_name", senderName);
        return request(url(FRIENDS_WINK), null, post, JustResponse.class, cb);
    }

    /** Reports my position and returns the users near it. */
    public Neighbours reportGeoPosition(long userId, double lat, double lng, String name, String badge, String message) {
        Map<String, Object> post = params();
        post.put("user_id", userId);
        post.put("lat", lat);
        post.put("lng", lng);
        post.put("name", name);
        post.put("badge", badge);
        post.put("message", message);
        return request(url(NEIGHBOURS), null, post, Neighbours.class, null);
    }

    public LayersResponse getARLayers() {
        return request(url(LAYERS), null, null, LayersResponse.class, null);
    }

    /** Markers of each layer within the layer's radius (km) around the position. */
    public LayersMarkersResponse loadLayersMarkersInRadius(List<MarkersLoader.LayerRequestParams> layers, double lat, double lng) {
        Map<String, Object> post = params();
        post.put("layers", toJson(layers));
        post.put("lat", lat);
        post.put("lng", lng);
        return request(url(LAYERS_MARKERS), null, post, LayersMarkersResponse.class, null);
    }

    /**
     * Downloads the markers file of a layer (an SQLite database) and puts it in place of dbFile.
     * Blocks whatever async says. Returns false when nothing usable arrived; dbFile is then left
     * as it was.
     */
    public boolean loadCachedDB(int layerId, File dbFile) {
        Map<String, Object> get = params();
        get.put("layer_id", layerId);
        boolean wasAsync = async;
        byte[] data;
        async = false;
        try {
            data = request(url(LAYERS_DB), get, null, byte[].class, null);
        } finally {
            async = wasAsync;
        }
        if (data == null || !new String(data, 0, Math.min(data.length, 15)).equals("SQLite format 3")) {
            return false;
        }
        File tmp = new File(dbFile.getPath() + ".download");
        FileOutputStream out = null;
        try {
            if (dbFile.getParentFile() != null) {
                dbFile.getParentFile().mkdirs();
            }
            out = new FileOutputStream(tmp);
            out.write(data);
            out.close();
            out = null;
            return tmp.renameTo(dbFile);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            tmp.delete();
        }
    }

    public ProductStorageIdsResponse getProductStorageIds(String store) {
        Map<String, Object> get = params();
        get.put("store", encode(store));
        return request(url(PRODUCTS_STORAGE), get, null, ProductStorageIdsResponse.class, null);
    }

    public ProductAccountProIdsResponse getProductAccountProIds(String store) {
        Map<String, Object> get = params();
        get.put("store", encode(store));
        return request(url(PRODUCTS_PRO), get, null, ProductAccountProIdsResponse.class, null);
    }

    /** Has the server check a store purchase; on success the reply is the new storage. */
    public Storage purchased(int productId, String store, String purchaseData, String signature, AjaxCallback<Storage> cb) {
        Map<String, Object> post = params();
        post.put("product_id", productId);
        post.put("store", store);
        post.put("purchase_data", purchaseData);
        post.put("signature", signature);
        return request(url(PURCHASES), null, post, Storage.class, cb);
    }

    /** orders is a JSON array of order ids; the reply splits them into known and unknown. */
    public CheckEnhacementsResponse checkEnhancements(String store, String orders, AjaxCallback<CheckEnhacementsResponse> cb) {
        Map<String, Object> post = params();
        post.put("store", store);
        post.put("orders", orders);
        return request(url(PURCHASES_CHECK), null, post, CheckEnhacementsResponse.class, cb);
    }

    /** payment is a JSON object describing where the money goes. */
    public JustResponse cashOut(float coins, float pricePerCoin, String payment, Object progress, AjaxCallback<JustResponse> cb) {
        Map<String, Object> post = params();
        post.put("amount", coins);
        post.put("price", pricePerCoin);
        post.put("payment", payment);
        return request(url(COINS_CASHOUT), null, post, JustResponse.class, cb, progress);
    }

    @Override
    protected String getSign(String url, ArrayList<Pair<String, Object>> values, boolean addUserId) {
        if (!addUserId) {
            return "";
        }
        List<String> pairs = new ArrayList<>();
        for (Pair<String, Object> pair : values) {
            if (isSigned(pair.second)) {
                pairs.add(pair.first + "=" + pair.second);
            }
        }
        Collections.sort(pairs, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.compareTo(b);
            }
        });
        return sign(pairs);
    }

    @Override
    protected String getSign(String url, Map<String, Object> values, boolean addUserId) {
        if (!addUserId) {
            return "";
        }
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, Object> entry : new TreeMap<>(values).entrySet()) {
            if (isSigned(entry.getValue())) {
                pairs.add(entry.getKey() + "=" + entry.getValue());
            }
        }
        return sign(pairs);
    }

    private static boolean isSigned(Object value) {
        return value != null && !(value instanceof File) && !(value instanceof byte[]) && !(value instanceof Frame);
    }

    private static String sign(List<String> sortedPairs) {
        StringBuilder builder = new StringBuilder();
        String jo = "";
        for (String pair : sortedPairs) {
            builder.append(jo).append(pair);
            jo = "&";
        }
        builder.append(SIGN_SALT);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(builder.toString().getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reports a failed request or a general error with a toast and returns true. Returns false
     * when there is nothing to report, or when the error carries field errors, which the caller
     * shows next to its fields. A missing or invalid token also goes out as an ApiErrorEvent,
     * which logs the user out. Safe to call from any thread.
     */
    public static boolean handleErrorWithToast(Context context, AjaxStatus status, BaseError error) {
        if (status != null && status.getCode() != 200) {
            showToast(context, R.string.connection_error);
            return true;
        }
        if (error == null || hasFieldErrors(error)) {
            return false;
        }
        ErrorCode code = error.getCode() != null ? error.getCode() : ErrorCode.UNKNOWN_ERROR;
        if (code == ErrorCode.ERROR_TOKEN_NOT_FOUND || code == ErrorCode.ERROR_INVALID_TOKEN) {
            final Events.ApiErrorEvent event = new Events.ApiErrorEvent();
            event.error = error;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MyApplication.postEventBus(event);
                }
            });
        }
        showToast(context, code.getTextId());
        return true;
    }

    private static void showToast(final Context context, final int textId) {
        if (context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, textId, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** True when a field of the error class (beyond the general "_code") is set. */
    private static boolean hasFieldErrors(BaseError error) {
        for (Class<?> c = error.getClass(); c != null && c != BaseError.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    if (field.get(error) != null) {
                        return true;
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return false;
    }
}

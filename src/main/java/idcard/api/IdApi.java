/*
 * Wraps the identity-verification backend in static calls that pass uploaded image hashes and a
 * session id to each other through public static fields. A flow starts with uploadFrontImage,
 * which clears those fields through resetState before storing the front hash. Later uploads and
 * the OCR, face-compare, liveness, mask and verify calls then read the stored hashes into their
 * JSON bodies. Each network call builds its own pinned OkHttp client and takes a custom URL from
 * ApiEndpoints or a path under baseUrl. It adds headers through buildRequest or buildAuthRequest
 * and blocks until the body string arrives. When AppConfig.disabled is set, every network method
 * returns null without doing anything.
 */
package idcard.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import common.ApiEndpoints;
import utils.AppUtils;
import utils.FileUtils;

import idcard.rear.HostActivity;

import config.AppConfig;
import config.CardType;
import config.Environment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class IdApi {

  /**
   * Media type for every JSON body built below; its utf-8 charset makes OkHttp encode
   * body.toString() as UTF-8.
   */
  public static final MediaType JSONMEDIATYPE = MediaType.parse("application/json; charset=utf-8");
  /**
   * Root for the default paths, used only when useCustomEndpoints is off or the matching
   * ApiEndpoints entry is empty.
   */
  public static String baseUrl = "https://api.ekyc.example";
  /**
   * Public-key pin attached to the fixed host name in every CertificatePinner below; if no
   * certificate in the server chain matches it, the TLS handshake fails and execute() throws an
   * IOException.
   */
  public static String certPin = "sha256/AxKqc1KojuWgLiQX2SMep8hASsxhL/2mrMBcEtvbk1Q=";

  /**
   * Seeded from AppConfig.clientSession by resetState(). buildClientSession() only builds a new
   * value while this is empty.
   */
  public static String clientSession = "";

  /**
   * Server hash of the front card image, set by uploadFrontImage and read by both OCR calls, and
   * by compareFace when no compareImageHash is configured. It is "" until uploaded.
   */
  public static String frontImage = "";
  /**
   * Hash of the rear image; ocrIdBack sends img_back only when this is non-empty, so a front-only
   * document still goes through.
   */
  public static String rearImage = "";
  /**
   * Hash of the portrait. The face calls prefer it and fall back to farImage when it is empty,
   * except verifyFace, which uses it alone.
   */
  public static String portraitImage = "";
  /**
   * Near-distance image hash for checkFace3dLiveness; within this class it is only ever cleared by
   * resetState, so it must be assigned from outside before that call.
   */
  public static String nearImage = "";
  /**
   * Holds null rather than "" until resetState first runs; it is the fallback face image whenever
   * portraitImage is empty and the far image for 3D liveness.
   */
  public static String farImage;
  /**
   * Payload sent as scan3d by checkFace3dLiveness; like nearImage, this class only resets it.
   */
  public static String scan3dData = "";

  /**
   * Builds a POST for JSON bodies with fixed Content-Type, Authorization and mac-address headers,
   * then optional token and extra headers. OkHttp's header() replaces any earlier value of the
   * same name, so an extra header with a fixed header's name overrides it.
   */
  public static Request buildRequest(URL url, RequestBody body){

    Request.Builder builder = new Request.Builder()
            .header("Content-Type", "application/json")
            .header("Authorization", AppConfig.authorization)
            .header("mac-address", AppConfig.macAddress)
            .url(url)
            .post(body);

    //Chỉ add header token khi tokenHeadersDisabled != true
    if (AppConfig.tokenHeadersDisabled != true)
    {
      builder.header("Token-id", AppConfig.tokenId);
      builder.header("Token-key", AppConfig.tokenKey);
    }

    // Both name and value must be non-empty; a name with an empty value adds nothing.
    if (!AppUtils.isEmpty(AppConfig.extraHeaderName) && !AppUtils.isEmpty(AppConfig.extraHeaderValue))
    {
      builder.header(AppConfig.extraHeaderName, AppConfig.extraHeaderValue);
    }

    return builder.build();
  }

  /**
   * Same headers as buildRequest minus Content-Type, used for the multipart uploads, whose body
   * supplies its own multipart content type with the boundary that separates the parts.
   */
  public static Request buildAuthRequest(URL url, RequestBody body){
    Request.Builder builder = new Request.Builder()
            .header("Authorization", AppConfig.authorization)
            .header("mac-address", AppConfig.macAddress)
            .url(url)
            .post(body);
    if (AppConfig.tokenHeadersDisabled != true)
    {
      builder.header("Token-id", AppConfig.tokenId);
      builder.header("Token-key", AppConfig.tokenKey);
    }

    if (!AppUtils.isEmpty(AppConfig.extraHeaderName) && !AppUtils.isEmpty(AppConfig.extraHeaderValue))
    {
      builder.header(AppConfig.extraHeaderName, AppConfig.extraHeaderValue);
    }

    return builder.build();
  }

  /**
   * Upload front card image
   */
  public static String uploadFrontImage(Context context, Bitmap bitmap) throws IOException {
    // When disabled, this returns null without clearing anything, so fields from an earlier flow
    // stay in place.
    if(AppConfig.disabled)
      return null;

    // A front upload starts a new flow by wiping all hashes and reseeding the session, so the
    // front must be uploaded before the rear, portrait or face data, or those values are lost.
    resetState();
    // The stored hash is "" when the bitmap was missing or the response held no object.hash, so
    // callers should treat "" as a failed upload.
    frontImage = uploadImage(context, bitmap, "front");
    return frontImage;
  }

  /**
   * upload rear card image
   */
  public static String uploadRearImage(Context context, Bitmap bitmap) throws IOException {
    if(AppConfig.disabled)
      return null;

    // Unlike the front upload this keeps the existing state, so it relies on uploadFrontImage
    // having run first in the flow.
    rearImage = uploadImage(context, bitmap, "rear");
    return rearImage;
  }

  /**
   * Upload portrait image
   */
  public static String uploadPortraitImage(Context context, Bitmap bitmap) throws IOException {
    if(AppConfig.disabled)
      return null;

    // A non-empty portraitImage takes precedence over farImage in every face call that reads both.
    portraitImage = uploadImage(context, bitmap, "portrait");
    return portraitImage;
  }

  /**
   * Upload image, returns the file hash or an empty string
   */
  public static String uploadImage(Context context, Bitmap bitmap, String name) throws IOException {
    if(AppConfig.disabled)
      return null;

    long now = System.currentTimeMillis();

    String hash = "";

    // A null or recycled bitmap skips the upload entirely and returns "" without touching the disk
    // or the network.
    if (bitmap != null && !bitmap.isRecycled()) {
      // The bitmap is first written to disk under name, because the multipart part below streams
      // from a File.
      String path = FileUtils.saveBitmap(context, bitmap, name);

      File file = new File(path);

      // A fresh pinner and client are built per call, so no connections are shared between
      // uploads.
      CertificatePinner certificatePinner = new CertificatePinner.Builder()
              .add("api.ekyc.example", certPin)
              .build();

      // callTimeout caps the whole call at 60 s on top of the 60 s per-phase limits for connect,
      // read and write, so a stalled upload fails with an IOException after one minute in total.
      final OkHttpClient client = new OkHttpClient().newBuilder()
              .certificatePinner(certificatePinner)
              .callTimeout(60000, TimeUnit.MILLISECONDS)
              .connectTimeout(60000, TimeUnit.MILLISECONDS)
              .readTimeout(60000, TimeUnit.MILLISECONDS)
              .writeTimeout(60000, TimeUnit.MILLISECONDS)
              .build();

      // The file part is named name + ".jpg", for example "front.jpg", with type image/jpg; the
      // title and description parts hold fixed text whatever the name.
      RequestBody multipart = new MultipartBody.Builder().setType(MultipartBody.FORM)
              .addFormDataPart("file", name + ".jpg", RequestBody.create(MediaType.parse("image/jpg"), file))
              .addFormDataPart("title", "ocr front")
              .addFormDataPart("description", "ocr front old type")
              .build();

      URL url;
      // The custom endpoint wins only when the flag is on and the entry is non-empty; unlike the
      // AI calls, the upload URL gets no challenge_code query.
      if (AppConfig.useCustomEndpoints && !AppUtils.isEmpty(ApiEndpoints.addFile)){
        url = new URL(ApiEndpoints.addFile);
      }
      else {
        url = new URL(baseUrl + "/file-service/v1/addFile");
      }

      final Request request = buildAuthRequest(url, multipart);

      // Runs synchronously on the calling thread, and Android throws NetworkOnMainThreadException
      // on the main thread, so callers must use a worker thread. Network and TLS errors propagate
      // as IOException.
      Response response = client.newCall(request).execute();

      try {
        if (response.body() != null) {
          String responseStr = response.body().string();

          JSONObject result = new JSONObject(responseStr);

          // getJSONObject and getString throw JSONException when a key is missing, so an absent
          // object or hash lands in the catch below and hash stays "". For example,
          // {"object":{"hash":"abc"}} yields "abc" and {"message":"error"} yields "".
          if (result.getJSONObject("object") != null)
            if (result.getJSONObject("object").getString("hash") != null)
              hash = result.getJSONObject("object").getString("hash");
        }
      } catch (JSONException e) {
        // Only parse errors are swallowed; an IOException from reading the body still propagates
        // to the caller.
        e.printStackTrace();
      }

      long after = System.currentTimeMillis();
    }

    return hash;
  }

  /**
   * Ocr ID front
   * @param cardType
   */
  public static String ocrIdFront(int cardType) throws IOException, JSONException{
    // cardType is sent exactly as given; unlike ocrIdBack, this method does no CardType mapping.
    if(AppConfig.disabled)
      return null;

    CertificatePinner certificatePinner = new CertificatePinner.Builder()
            .add("api.ekyc.example", certPin)
            .build();

    final OkHttpClient client = new OkHttpClient().newBuilder()
            .certificatePinner(certificatePinner)
            .callTimeout(60000, TimeUnit.MILLISECONDS)
            .connectTimeout(60000, TimeUnit.MILLISECONDS)
            .readTimeout(60000, TimeUnit.MILLISECONDS)
            .writeTimeout(60000, TimeUnit.MILLISECONDS)
            .build();

    URL url;
    if (AppConfig.useCustomEndpoints && !AppUtils.isEmpty(ApiEndpoints.ocrFront)){
      // challengeCode is appended without URL encoding, so it must already be query-safe; a custom
      // URL that already has a query would end up with a second "?".
      url = new URL(ApiEndpoints.ocrFront + "?challenge_code=" + AppConfig.challengeCode);
    }
    else {
      url = new URL(baseUrl + "/ai/v1/ocr/id/front?challenge_code=" + AppConfig.challengeCode);
    }

    JSONObject body = new JSONObject();

    body.put("type", cardType);
    // This is "" when uploadFrontImage has not run in the current flow.
    body.put("img_front", frontImage);
    // The session id is created on first use, so whichever call comes first fixes it for the rest
    // of the flow.
    body.put("client_session", buildClientSession());
    body.put("token", AppConfig.token);
    body.put("step_id", AppConfig.stepId);

    // With cropping on, HostActivity.cropParams must hold at least two values, which are joined as
    // "x,y"; for example, {0.12, 0.5} gives "0.12,0.5". With cropping off, crop_param is sent as
    // "" rather than omitted.
    if (AppConfig.cropEnabled)
    {
      double[] cropParam = HostActivity.cropParams;
      String val = cropParam[0] + "," + cropParam[1];
      body.put("crop_param", val);
    }
    else
    {
      body.put("crop_param", "");
    }

    body.put("validate_postcode", AppConfig.validatePostcode);

    RequestBody bodyRequest = RequestBody.create(JSONMEDIATYPE, body.toString());

    final Request request = buildRequest(url, bodyRequest);

    Response response = client.newCall(request).execute();

    // The raw body goes back whatever the HTTP status, so callers read success or error from the
    // JSON; the result is "" only when the response had no body.
    String reponseStr = "";

    if (response.body() != null) {
      reponseStr = response.body().string();
    }

    return reponseStr;
  }

  /**
   * Ocr ID with front and rear image
   */

  public static String ocrIdBack() throws IOException, JSONException
  {
    if(AppConfig.disabled)
      return null;

    CertificatePinner certificatePinner = new CertificatePinner.Builder()
            .add("api.ekyc.example", certPin)
            .build();

    final OkHttpClient client = new OkHttpClient().newBuilder()
            .certificatePinner(certificatePinner)
            .callTimeout(60000, TimeUnit.MILLISECONDS)
            .connectTimeout(60000, TimeUnit.MILLISECONDS)
            .readTimeout(60000, TimeUnit.MILLISECONDS)
            .writeTimeout(60000, TimeUnit.MILLISECONDS)
            .build();

    URL url;

    if (AppConfig.useCustomEndpoints && !AppUtils.isEmpty(ApiEndpoints.ocrId)){
      url = new URL(ApiEndpoints.ocrId + "?challenge_code=" + AppConfig.challengeCode);
    }
    else {
      url = new URL(baseUrl + "/ai/v1/ocr/id?challenge_code=" + AppConfig.challengeCode);
    }

    JSONObject body = new JSONObject();

    // Maps the configured card type to the server's numeric type: passport 5, driver license 6,
    // military card 7, chip identity card 9. Any other card type sends no type key at all.
    if (AppConfig.cardType == CardType.PASSPORT.getCode())
    {
      body.put("type", 5);
    }
    else if (AppConfig.cardType == CardType.DRIVER_LICENSE.getCode())
      body.put("type", 6);
    else if (AppConfig.cardType == CardType.MILITARY_CARD.getCode())
      body.put("type", 7);
    else if(AppConfig.cardType == CardType.IDENTITY_CARD_CHIP.getCode())
      body.put("type", 9);

    body.put("img_front", frontImage);

    // img_back is left out, not sent empty, when no rear image was uploaded.
    if (!rearImage.equals("")) body.put("img_back", rearImage);

    if (AppConfig.cropEnabled)
    {
      double[] cropParam = HostActivity.cropParams;
      String val = cropParam[0] + "," + cropParam[1];
      body.put("crop_param", val);
    }
    else
    {
      body.put("crop_param", "");
    }

    body.put("validate_postcode", AppConfig.validatePostcode);
    body.put("client_session", buildClientSession());
    body.put("token", AppConfig.token);
    body.put("step_id", AppConfig.stepId);

    RequestBody bodyRequest = RequestBody.create(JSONMEDIATYPE, body.toString());

    final Request request = buildRequest(url, bodyRequest);
    final Response response = client.newCall(request).execute();
    String reponseStr = "";

    if (response.body() != null) {
      reponseStr = response.body().string();
    }

    return reponseStr;
  }

  /**
   * Compare ID and face
   */
  public static String compareFace() throws IOException, JSONException {
    if(AppConfig.disabled)
      return null;

    long now = System.currentTimeMillis();
    CertificatePinner certificatePinner = new CertificatePinner.Builder()
            .add("api.ekyc.example", certPin)
            .build();

    final OkHttpClient client = new OkHttpClient().newBuilder()
            .certificatePinner(certificatePinner)
            .callTimeout(60000, TimeUnit.MILLISECONDS)
            .connectTimeout(60000, TimeUnit.MILLISECONDS)
            .readTimeout(60000, TimeUnit.MILLISECONDS)
            .writeTimeout(60000, TimeUnit.MILLISECONDS)
            .build();

    URL url;

    if (AppConfig.useCustomEndpoints && !AppUtils.isEmpty(ApiEndpoints.compare)){
      url = new URL(ApiEndpoints.compare + "?challenge_code=" + AppConfig.challengeCode);
    }
    else {
      url = new URL(baseUrl + "/ai/v1/face/compare?challenge_code=" + AppConfig.challengeCode);
    }

    JSONObject body = new JSONObject();

    // The reference face is compareImageHash when it is non-empty, otherwise the uploaded front
    // card image.
    body.put("img_front", !AppUtils.isEmpty(AppConfig.compareImageHash) ? AppConfig.compareImageHash : frontImage);
    // The live face is the portrait hash if present, otherwise the far image that 3D liveness also
    // uses.
    body.put("img_face", !AppUtils.isEmpty(portraitImage) ? portraitImage : farImage);

    body.put("client_session", buildClientSession());

    body.put("token", AppConfig.token);
    body.put("step_id", AppConfig.stepId);

    RequestBody bodyRequest = RequestBody.create(JSONMEDIATYPE, body.toString());

    final Request request = buildRequest(url, bodyRequest);

    Response response = client.newCall(request).execute();

    String reponseStr = "";

    if (response.body() != null) {
      reponseStr = response.body().string();
    }

    long after = System.currentTimeMillis();

    return reponseStr;
  }

  public static String compareFaceGeneral() throws IOException, JSONException {
    if(AppConfig.disabled)
      return null;

    long now = System.currentTimeMillis();
    CertificatePinner certificatePinner = new CertificatePinner.Builder()
            .add("api.ekyc.example", certPin)
            .build();

    final OkHttpClient client = new OkHttpClient().newBuilder()
            .certificatePinner(certificatePinner)
            .callTimeout(60000, TimeUnit.MILLISECONDS)
            .connectTimeout(60000, TimeUnit.MILLISECONDS)
            .readTimeout(60000, TimeUnit.MILLISECONDS)
            .writeTimeout(60000, TimeUnit.MILLISECONDS)
            .build();

    URL url;

    // In custom mode this reads ApiEndpoints.compare, the same entry as compareFace, so both calls
    // then hit one URL.
    if (AppConfig.useCustomEndpoints && !AppUtils.isEmpty(ApiEndpoints.compare)){
      url = new URL(ApiEndpoints.compare + "?challenge_code=" + AppConfig.challengeCode);
    }
    else {
      url = new URL(baseUrl + "/ai/v1/face/compare-general?challenge_code=" + AppConfig.challengeCode);
    }

    JSONObject body = new JSONObject();
    // img_face1 is sent only when compareImageHash is set; otherwise the body carries img_face2
    // alone.
    if (!AppUtils.isEmpty(AppConfig.compareImageHash))
      body.put("img_face1", AppConfig.compareImageHash);

    body.put("img_face2", !AppUtils.isEmpty(portraitImage) ? portraitImage : farImage );
    // thresLevel is passed through unchanged; no range is checked here.
    body.put("thres_level", AppConfig.thresLevel);
    body.put("client_session", buildClientSession());
    body.put("token", AppConfig.token);
    body.put("step_id", AppConfig.stepId);

    RequestBody bodyRequest = RequestBody.create(JSONMEDIATYPE, body.toString());

    final Request request = buildRequest(url, bodyRequest);

    Response response = client.newCall(request).execute();

    String reponseStr = "";

    if (response.body() != null) {
      reponseStr = response.body().string();
    }

    long after = System.currentTimeMillis();

    return reponseStr;
  }

  /**
   * Face live detection
   */
  public static String checkFaceLiveness() throws IOException, JSONException {

    if(AppConfig.disabled)
      return null;

    long now = System.currentTimeMillis();
    CertificatePinner certificatePinner = new CertificatePinner.Builder()
            .add("api.ekyc.example", certPin)
            .build();

    final OkHttpClient client = new OkHttpClient().newBuilder()
            .certificatePinner(certificatePinner)
            .callTimeout(60000, TimeUnit.MILLISECONDS)
            .connectTimeout(60000, TimeUnit.MILLISECONDS)
            .readTimeout(60000, TimeUnit.MILLISECONDS)
            .writeTimeout(60000, TimeUnit.MILLISECONDS)
            .build();

    URL url;

    if (AppConfig.useCustomEndpoints && !AppUtils.isEmpty(ApiEndpoints.faceLiveness)){
      url = new URL(ApiEndpoints.faceLiveness + "?challenge_code=" + AppConfig.challengeCode);
    }
    else {
      // The default path depends on the environment: the iBETA value selects /ai/v1/face/liveness
      // and any other value selects the /standard/ variant. A custom faceLiveness endpoint
      // bypasses this choice.
      if (AppConfig.environment == Environment.iBETA.getValue())
        url = new URL(baseUrl + "/ai/v1/face/liveness?challenge_code=" + AppConfig.challengeCode);
      else
        url = new URL(baseUrl + "/ai/v1/standard/face/liveness?challenge_code=" + AppConfig.challengeCode);
    }


    JSONObject body = new JSONObject();
    // Same portrait-then-far fallback as the compare calls.
    body.put("img", !AppUtils.isEmpty(portraitImage) ? portraitImage : farImage);
    body.put("token", AppConfig.token);
    body.put("client_session", buildClientSession());
    body.put("step_id", AppConfig.stepId);

    RequestBody bodyRequest = RequestBody.create(JSONMEDIATYPE, body.toString());

    final Request request = buildRequest(url, bodyRequest);

    Response response = client.newCall(request).execute();

    String reponseStr = "";

    if (response.body() != null) {
      reponseStr = response.body().string();
    }

    long after = System.currentTimeMillis();

    return reponseStr;
  }

  public static String checkFace3dLiveness() throws IOException, JSONException {

    if(AppConfig.disabled)
      return null;

    CertificatePinner certificatePinner = new CertificatePinner.Builder()
            .add("api.ekyc.example", certPin)
            .build();

    final OkHttpClient client = new OkHttpClient().newBuilder()
            .certificatePinner(certificatePinner)
            .callTimeout(60000, TimeUnit.MILLISECONDS)
            .connectTimeout(60000, TimeUnit.MILLISECONDS)
            .readTimeout(60000, TimeUnit.MILLISECONDS)
            .writeTimeout(60000, TimeUnit.MILLISECONDS)
            .build();

    URL url;

    // This shares ApiEndpoints.faceLiveness with checkFaceLiveness, so a custom URL there serves
    // both the 2D and the 3D requests.
    if (AppConfig.useCustomEndpoints && !AppUtils.isEmpty(ApiEndpoints.faceLiveness)){
      url = new URL(ApiEndpoints.faceLiveness + "?challenge_code=" + AppConfig.challengeCode);
    }
    else {
      if (AppConfig.environment == Environment.iBETA.getValue())
        url = new URL(baseUrl + "/ai/v1/face/liveness-3d?challenge_code=" + AppConfig.challengeCode);
      else
        url = new URL(baseUrl + "/ai/v1/standard/face/liveness-3d?challenge_code=" + AppConfig.challengeCode);

    }


    JSONObject body = new JSONObject();
    // All three inputs come from fields this class only clears; they must be assigned after the
    // front upload, because uploadFrontImage calls resetState.
    body.put("far_img", farImage);
    body.put("near_img", nearImage);
    body.put("scan3d", scan3dData);
    body.put("token", AppConfig.token);
    body.put("client_session", buildClientSession());
    body.put("step_id", AppConfig.stepId);

    RequestBody bodyRequest = RequestBody.create(JSONMEDIATYPE, body.toString());

    final Request request = buildRequest(url, bodyRequest);

    long now = System.currentTimeMillis();

    Response response = client.newCall(request).execute();

    String reponseStr = "";

    if (response.body() != null) {
      reponseStr = response.body().string();
    }

    long after = System.currentTimeMillis();
    return reponseStr;
  }

  public static String checkFaceMask() throws IOException, JSONException{
    if(AppConfig.disabled)
      return null;

    long now = System.currentTimeMillis();
    CertificatePinner certificatePinner = new CertificatePinner.Builder()
            .add("api.ekyc.example", certPin)
            .build();

    final OkHttpClient client = new OkHttpClient().newBuilder()
            .certificatePinner(certificatePinner)
            .callTimeout(60000, TimeUnit.MILLISECONDS)
            .connectTimeout(60000, TimeUnit.MILLISECONDS)
            .readTimeout(60000, TimeUnit.MILLISECONDS)
            .writeTimeout(60000, TimeUnit.MILLISECONDS)
            .build();

    URL url;

    if (AppConfig.useCustomEndpoints && !AppUtils.isEmpty(ApiEndpoints.faceMask)){
      url = new URL(ApiEndpoints.faceMask + "?challenge_code=" + AppConfig.challengeCode);
    }
    else {
      url = new URL(baseUrl + "/ai/v1/face/mask?challenge_code=" + AppConfig.challengeCode);
    }


    JSONObject body = new JSONObject();
    // org.json removes a key when put with null, so face_bbox and face_lmark do not appear in the
    // JSON that is sent.
    body.put("face_bbox", null);
    body.put("face_lmark", null);
    body.put("img", !AppUtils.isEmpty(portraitImage) ? portraitImage : farImage);
    body.put("client_session", buildClientSession());
    body.put("token", AppConfig.token);
    body.put("step_id", AppConfig.stepId);

    RequestBody bodyRequest = RequestBody.create(JSONMEDIATYPE, body.toString());

    final Request request = buildRequest(url, bodyRequest);

    Response response = client.newCall(request).execute();

    String reponseStr = "";

    if (response.body() != null) {
      reponseStr = response.body().string();
    }

    long after = System.currentTimeMillis();
    return reponseStr;
  }

  /**
   * card liveness detection
   * @param fileHash
   */
  public static String checkCardLiveness(String fileHash) throws IOException, JSONException {
    if(AppConfig.disabled)
      return null;

    long now = System.currentTimeMillis();
    CertificatePinner certificatePinner = new CertificatePinner.Builder()
            .add("api.ekyc.example", certPin)
            .build();

    final OkHttpClient client = new OkHttpClient().newBuilder()
            .certificatePinner(certificatePinner)
            .callTimeout(60000, TimeUnit.MILLISECONDS)
            .connectTimeout(60000, TimeUnit.MILLISECONDS)
            .readTimeout(60000, TimeUnit.MILLISECONDS)
            .writeTimeout(60000, TimeUnit.MILLISECONDS)
            .build();


    URL url;

    if (AppConfig.useCustomEndpoints && !AppUtils.isEmpty(ApiEndpoints.cardLiveness)){
      url = new URL(ApiEndpoints.cardLiveness + "?challenge_code=" + AppConfig.challengeCode);
    }
    else {
      url = new URL(baseUrl + "/ai/v1/card/liveness?challenge_code=" + AppConfig.challengeCode);
    }

    // fileHash comes from the caller rather than the stored fields, so any uploaded card image can
    // be checked.
    JSONObject body = new JSONObject();
    body.put("img", fileHash);
    // Same mapping as ocrIdBack, except that a chip identity card, like any unlisted type, gets no
    // type key.
    if (AppConfig.cardType == CardType.PASSPORT.getCode())
    {
      body.put("type", 5);
    }
    else if (AppConfig.cardType == CardType.DRIVER_LICENSE.getCode())
      body.put("type", 6);
    else if (AppConfig.cardType == CardType.MILITARY_CARD.getCode())
      body.put("type", 7);

    body.put("client_session", buildClientSession());

    if (AppConfig.cropEnabled)
    {
      double[] cropParam = HostActivity.cropParams;
      String val = cropParam[0] + "," + cropParam[1];
      body.put("crop_param", val);
    }
    else
    {
      body.put("crop_param", "");
    }

    body.put("token", AppConfig.token);
    body.put("step_id", AppConfig.stepId);


    RequestBody bodyRequest = RequestBody.create(JSONMEDIATYPE, body.toString());

    final Request request = buildRequest(url, bodyRequest);

    Response response = client.newCall(request).execute();

    String reponseStr = "";

    if (response.body() != null) {
      reponseStr = response.body().string();
    }

    long after = System.currentTimeMillis();
    return reponseStr;
  }

  /**
   * verify face
   */
  public static String verifyFace() throws IOException, JSONException {
    if(AppConfig.disabled)
      return null;

    long now = System.currentTimeMillis();
    CertificatePinner certificatePinner = new CertificatePinner.Builder()
            .add("api.ekyc.example", certPin)
            .build();

    final OkHttpClient client = new OkHttpClient().newBuilder()
            .certificatePinner(certificatePinner)
            .callTimeout(60000, TimeUnit.MILLISECONDS)
            .connectTimeout(60000, TimeUnit.MILLISECONDS)
            .readTimeout(60000, TimeUnit.MILLISECONDS)
            .writeTimeout(60000, TimeUnit.MILLISECONDS)
            .build();

    URL url;

    if (AppConfig.useCustomEndpoints && !AppUtils.isEmpty(ApiEndpoints.verify)){
      url = new URL(ApiEndpoints.verify + "?challenge_code=" + AppConfig.challengeCode);
    }
    else {
      url = new URL(baseUrl + "/face-service/face/verify?challenge_code=" + AppConfig.challengeCode);
    }

    JSONObject body = new JSONObject();
    // Portrait only, with no farImage fallback; an empty portraitImage is sent as "".
    body.put("img", portraitImage);
    // Unlike the other AI calls, this body sends no token; it carries the id_card, id_type and
    // unit values from AppConfig instead.
    body.put("id_card", AppConfig.idCard);
    body.put("client_session", buildClientSession());
    body.put("id_type", AppConfig.idType);
    body.put("unit", AppConfig.unit);
    body.put("step_id", AppConfig.stepId);


    RequestBody bodyRequest = RequestBody.create(JSONMEDIATYPE, body.toString());

    final Request request = buildRequest(url, bodyRequest);

    Response response = client.newCall(request).execute();

    String reponseStr = "";

    if (response.body() != null) {
      reponseStr = response.body().string();
    }

    long after = System.currentTimeMillis();
    return reponseStr;
  }

  /**
   * Uploads an existing file from filePath with the same multipart form and URL choice as
   * uploadImage, but leaves every stored hash unchanged.
   */
  public static String uploadFile(String filePath, String name) throws IOException {
    if(AppConfig.disabled)
      return null;

    long now = System.currentTimeMillis();

    String hash = "";

    // The path is not checked here; a missing file surfaces as an IOException when OkHttp writes
    // the body during execute().
    File file = new File(filePath);

    CertificatePinner certificatePinner = new CertificatePinner.Builder()
            .add("api.ekyc.example", certPin)
            .build();

    final OkHttpClient client = new OkHttpClient().newBuilder()
            .certificatePinner(certificatePinner)
            .callTimeout(60000, TimeUnit.MILLISECONDS)
            .connectTimeout(60000, TimeUnit.MILLISECONDS)
            .readTimeout(60000, TimeUnit.MILLISECONDS)
            .writeTimeout(60000, TimeUnit.MILLISECONDS)
            .build();

    RequestBody multipart = new MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name + ".jpg", RequestBody.create(MediaType.parse("image/jpg"), file))
            .addFormDataPart("title", "ocr front")
            .addFormDataPart("description", "ocr front old type")
            .build();

    URL url;

    if (AppConfig.useCustomEndpoints && !AppUtils.isEmpty(ApiEndpoints.addFile)){
      url = new URL(ApiEndpoints.addFile);
    }
    else {
      url = new URL(baseUrl + "/file-service/v1/addFile");
    }

    final Request request = buildAuthRequest(url, multipart);

    Response response = client.newCall(request).execute();

    try {
      if (response.body() != null) {
        String responseStr = response.body().string();

        JSONObject result = new JSONObject(responseStr);

        // has("object") keeps a missing object from throwing, but a missing hash still throws, is
        // caught below, and leaves "".
        if (result.has("object") && result.getJSONObject("object") != null)
          if (result.getJSONObject("object").getString("hash") != null)
            hash = result.getJSONObject("object").getString("hash");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    long after = System.currentTimeMillis();
    return hash;
  }

  /**
   * Clears per-flow image data. The session is restored from AppConfig.clientSession rather than
   * cleared, so a session id set there survives across flows.
   */
  public static void resetState()
  {
    frontImage = "";
    rearImage = "";
    portraitImage = "";
    // If AppConfig.clientSession is empty, the next buildClientSession call builds a fresh id; if
    // it is set, every request in the new flow reuses it.
    clientSession = AppConfig.clientSession;
    nearImage = "";
    // This also replaces farImage's initial null with "".
    farImage = "";
    scan3dData = "";
  }

  /**
   * Returns the cached session if there is one. Otherwise it builds
   * appId_model_sdkInt_deviceType_sdkVersion_mac_millis_suffix once and stores it both here and in
   * AppConfig.clientSession.
   */
  public static String buildClientSession()
  {
    // nếu clientSession đã tồn tại thì trả về
    if (!AppUtils.isEmpty(clientSession))
      return clientSession;

    String session = "";
    try {
      String mac = AppConfig.macAddress;
      String os = String.valueOf(Build.VERSION.SDK_INT); // API Version
      // The regex drops runs of spaces, brackets, parentheses and the listed punctuation, so a
      // model "Tab X(1)" becomes "TabX1". Underscores, hyphens and dots pass through, so an
      // underscore in the model adds an extra separator to the session string.
      String model = Build.MODEL.replaceAll("[\\[\\]^/,'*:!><~@#$%+=?|\"\\\\() ]+", ""); // Device model & Name
      String deviceType = "Device";
      if (AppConfig.simulator) deviceType = "Simulator";
      // Fixed version string written into every session id.
      String sdkVersion = "3.3.1";

      // The millisecond timestamp makes ids built at different moments differ even when all device
      // and app values are the same.
      String datetime = String.valueOf(System.currentTimeMillis());

      String suffix = AppConfig.appSuffix;

      // Example: appId "app", model "TabX1", SDK 33, a real device, mac "m", millis 123456 and
      // suffix "s" give app_TabX1_33_Device_3.3.1_m_123456_s.
      session = AppConfig.appId +  "_" + model + "_" + os + "_" + deviceType +  "_" + sdkVersion + "_" + mac + "_" + datetime +"_"+ suffix;
      clientSession = session;
      // Written back to AppConfig so that resetState, which copies AppConfig.clientSession,
      // carries the same id into the next flow.
      AppConfig.clientSession = clientSession;
    } catch (Exception e) {
      // On any exception clientSession keeps its empty value and "" is returned, so the next call
      // tries to build the id again.
      e.printStackTrace();
    }

    return clientSession;
  }

}

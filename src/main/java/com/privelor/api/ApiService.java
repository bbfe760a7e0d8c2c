/*
 * Declares the backend's HTTP endpoints as Retrofit calls, from auth and profiles through posts,
 * hashtags, reels, stories, chats, notifications, uploads, highlights, calls and meetings,
 * reports, duets and admin tools, together with the request-body classes they send. Each method
 * returns a Call that the caller runs synchronously or queues. Paths have no leading slash, so
 * Retrofit resolves them under the base URL the service is built with; with a base like apiBase()
 * ending in "/api/", "posts" becomes ".../api/posts". Body classes are plain public-field holders
 * handed to Retrofit's converter.
 */
package com.privelor.api;

import com.privelor.model.AuthResponse;
import com.privelor.model.Responses;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {
    /**
     * The registration body carries a client public key along with the credentials.
     */
    @POST("auth/register") Call<AuthResponse> register(@Body RegisterReq b);

    @POST("auth/login") Call<AuthResponse> login(@Body LoginReq b);

    @POST("auth/sso/exchange") Call<AuthResponse> ssoExchange(@Body SsoExchangeReq b);

    /**
     * The reply is read as an untyped map, so callers must cast each value themselves.
     */
    @GET("auth/sso/config") Call<Map<String, Object>> ssoConfig();

    @POST("auth/reset-request") Call<Responses.ResetCode> resetRequest(@Body ResetReq b);

    @POST("auth/reset-confirm") Call<Responses.Ok> resetConfirm(@Body ResetReq b);

    /**
     * Sends the stored refresh token in the body and gets a full AuthResponse back.
     */
    @POST("auth/refresh") Call<AuthResponse> refresh(@Body RefreshReq b);

    @GET("users/me") Call<Responses.UserWrap> me();

    @PUT("users/me") Call<Responses.UserWrap> updateMe(@Body ProfileReq b);

    @PUT("users/me/password") Call<Responses.Ok> changePassword(@Body PasswordReq b);

    /**
     * Deletes the signed-in account; the reply is a plain Ok wrapper.
     */
    @DELETE("users/me") Call<Responses.Ok> deleteMe();

    @GET("users") Call<Responses.Users> users();

    @GET("users/search") Call<Responses.Users> searchUsers(@Query("q") String q);

    @GET("users/suggested") Call<Responses.Users> suggested();

    /**
     * Ids are sent as primitive long path segments, so they are never null.
     */
    @GET("users/{id}") Call<Responses.UserWrap> user(@Path("id") long id);

    @GET("users/{id}/posts") Call<Responses.Posts> userPosts(@Path("id") long id);

    @GET("users/{id}/reels") Call<Responses.Reels> userReels(@Path("id") long id);

    /**
     * Follow and unfollow share one path and differ only by verb; Call<Void> means the caller
     * looks only at the status code.
     */
    @POST("users/{id}/follow") Call<Void> followUser(@Path("id") long id);

    @DELETE("users/{id}/follow") Call<Void> unfollowUser(@Path("id") long id);

    @POST("users/{id}/block") Call<Responses.Ok> blockUser(@Path("id") long id);

    @DELETE("users/{id}/block") Call<Responses.Ok> unblockUser(@Path("id") long id);

    @GET("users/{id}/followers") Call<Responses.Users> followers(@Path("id") long id);

    @GET("users/{id}/following") Call<Responses.Users> following(@Path("id") long id);

    /**
     * A fixed path segment "me" under users, unlike the numeric ids used elsewhere.
     */
    @GET("users/me/blocked") Call<Responses.Users> blockedUsers();

    @GET("posts") Call<Responses.Posts> posts();

    @GET("posts") Call<Responses.Posts> postsScoped(@Query("scope") String scope);

    @GET("hashtags/search") Call<Responses.Hashtags> searchHashtags(@Query("q") String q);

    @GET("hashtags/trending") Call<Responses.Hashtags> trending();

    /**
     * The hashtag name is placed into the path and URL-encoded by Retrofit.
     */
    @GET("hashtags/{name}/posts") Call<Responses.Posts> hashtagPosts(@Path("name") String name);

    @POST("posts") Call<Responses.PostWrap> createPost(@Body PostReq b);

    @GET("posts/{id}") Call<Responses.PostWrap> post(@Path("id") long id);

    /**
     * PUT with the same PostReq used for creation, so fields left null are sent as null or
     * omitted, depending on the converter.
     */
    @PUT("posts/{id}") Call<Responses.PostWrap> updatePost(@Path("id") long id, @Body PostReq b);

    @DELETE("posts/{id}") Call<Void> deletePost(@Path("id") long id);

    @POST("posts/{id}/like") Call<Void> likePost(@Path("id") long id);

    @DELETE("posts/{id}/like") Call<Void> unlikePost(@Path("id") long id);

    @GET("posts/liked") Call<Responses.Posts> likedPosts();

    /**
     * Only a POST is declared for bookmarks, unlike likes, which pair POST with DELETE; the reply
     * is read as Responses.Bookmarked.
     */
    @POST("posts/{id}/bookmark") Call<Responses.Bookmarked> togglePostBookmark(@Path("id") long id);

    @GET("posts/bookmarked") Call<Responses.Posts> bookmarkedPosts();

    @GET("posts/{id}/comments") Call<Responses.Comments> postComments(@Path("id") long id);

    @POST("posts/{id}/comments") Call<Responses.CommentWrap> addComment(@Path("id") long id, @Body CommentReq b);

    @GET("reels") Call<Responses.Reels> reels();
    /**
     * Overload of reels(); page is a primitive int, so it is always sent, even as 0.
     */
    @GET("reels") Call<Responses.Reels> reels(@Query("page") int page);

    @POST("reels") Call<Responses.ReelWrap> createReel(@Body ReelReq b);

    /**
     * PATCH with a raw string map, so only the keys the caller puts in are sent.
     */
    @PATCH("reels/{id}") Call<Responses.ReelWrap> updateReel(@Path("id") long id, @Body Map<String, String> b);

    @GET("reels/{id}") Call<Responses.ReelWrap> reel(@Path("id") long id);

    @DELETE("reels/{id}") Call<Void> deleteReel(@Path("id") long id);

    @POST("reels/{id}/like") Call<Void> likeReel(@Path("id") long id);

    @DELETE("reels/{id}/like") Call<Void> unlikeReel(@Path("id") long id);

    @POST("reels/{id}/bookmark") Call<Responses.Bookmarked> toggleReelBookmark(@Path("id") long id);

    @GET("reels/bookmarked") Call<Responses.Reels> bookmarkedReels();

    @GET("reels/{id}/comments") Call<Responses.Comments> reelComments(@Path("id") long id);

    @POST("reels/{id}/comments") Call<Responses.CommentWrap> addReelComment(@Path("id") long id, @Body CommentReq b);

    /**
     * Uses PrefsReq, whose boxed Booleans let a caller leave a preference null rather than force
     * it to false.
     */
    @PATCH("chats/{id}/preferences") Call<Void> chatPreferences(@Path("id") long id, @Body PrefsReq b);

    @GET("stories") Call<Responses.Stories> stories();

    @POST("stories") Call<Responses.StoryWrap> createStory(@Body StoryReq b);

    @DELETE("stories/{id}") Call<Void> deleteStory(@Path("id") long id);

    /**
     * Marks a story as viewed; the body is empty and only the status matters.
     */
    @POST("stories/{id}/view") Call<Void> viewStory(@Path("id") long id);

    @GET("chats") Call<Responses.Chats> chats();

    @POST("chats") Call<Responses.ChatWrap> createChat(@Body ChatReq b);

    @POST("chats/group") Call<Responses.ChatWrap> createGroup(@Body GroupReq b);

    @GET("chats/{id}") Call<Responses.ChatDetail> chatDetail(@Path("id") long id);

    /**
     * beforeId and limit are boxed, and null values are left out of the query, so the first page
     * passes null for beforeId and later pages pass the oldest id already loaded.
     */
    @GET("chats/{id}/messages") Call<Responses.Messages> messages(@Path("id") long id, @Query("beforeId") Long beforeId, @Query("limit") Integer limit);

    @POST("chats/{id}/messages") Call<Responses.MessageWrap> sendMessage(@Path("id") long id, @Body MessageReq b);

    @POST("chats/{id}/members") Call<Void> addChatMember(@Path("id") long id, @Body AddMemberReq b);

    /**
     * Here the id is a message id, not a chat id, even though the path starts with "chats".
     */
    @PATCH("chats/messages/{id}") Call<Responses.MessageWrap> editMessage(@Path("id") long id, @Body EditMsgReq b);

    @DELETE("chats/messages/{id}") Call<Void> deleteMessage(@Path("id") long id);

    /**
     * The emoji is sent in the body, and the reply carries no content.
     */
    @POST("chats/messages/{id}/reactions") Call<Void> reactMessage(@Path("id") long id, @Body ReactReq b);

    @POST("chats/{id}/read") Call<Void> markChatRead(@Path("id") long id);

    /**
     * Reports the last message id received in the chat, as a nullable Long.
     */
    @POST("chats/{id}/delivered") Call<Void> markChatDelivered(@Path("id") long id, @Body DeliveredReq b);

    /**
     * Leaving uses the literal "me" segment, while kickChatMember below names another member by
     * id.
     */
    @DELETE("chats/{id}/members/me") Call<Void> leaveChat(@Path("id") long id);

    @DELETE("chats/{id}/members/{userId}") Call<Void> kickChatMember(@Path("id") long id, @Path("userId") long userId);

    @GET("notifications") Call<Responses.Notifications> notifications();

    @GET("notifications/unread-count") Call<Responses.Unread> unreadCount();

    /**
     * Marks all notifications read in one call, with no id.
     */
    @POST("notifications/read") Call<Void> markNotificationsRead();

    @DELETE("notifications/{id}") Call<Void> deleteNotification(@Path("id") long id);

    @Multipart
    @POST("upload") Call<Responses.MediaUpload> uploadMedia(@Part MultipartBody.Part file);

    @Multipart
    @POST("upload") Call<Responses.MediaUpload> uploadChatMedia(@Part MultipartBody.Part file, @Query("scope") String scope);

    @GET("highlights") Call<Responses.Highlights> myHighlights();

    @GET("highlights/user/{userId}") Call<Responses.Highlights> userHighlights(@Path("userId") long userId);

    @POST("highlights") Call<Responses.HighlightWrap> createHighlight(@Body HighlightReq b);

    @DELETE("highlights/{id}") Call<Void> deleteHighlight(@Path("id") long id);

    // -- Appels et reunions --
    @PUT("calls/{id}/answer") Call<Void> answerCall(@Path("id") long id);

    @PUT("calls/{id}/reject") Call<Void> rejectCall(@Path("id") long id);

    @PUT("calls/{id}/end") Call<Void> endCall(@Path("id") long id);

    @PUT("calls/{id}/missed") Call<Void> markCallMissed(@Path("id") long id);

    @GET("calls/missed") Call<Responses.Calls> missedCalls();

    /**
     * The chat id goes in the query as a primitive long, so it is always sent.
     */
    @GET("calls/group/active") Call<Responses.GroupCallStatus> activeGroupCall(@Query("chatId") long chatId);

    @PUT("calls/{id}/reject-with-message") Call<Responses.Ok> rejectCallWithMessage(@Path("id") long id, @Body RejectMsgReq b);

    /**
     * Shares InviteReq with inviteToMeeting but reads an UpgradeMeeting reply instead of Ok.
     */
    @POST("calls/{id}/invite") Call<Responses.UpgradeMeeting> inviteToCall(@Path("id") long id, @Body InviteReq b);

    @GET("meetings") Call<Responses.Meetings> meetings();

    /**
     * Same endpoint as meetings(), with the live flag passed as a string query value.
     */
    @GET("meetings") Call<Responses.Meetings> liveMeetings(@Query("live") String live);

    @POST("meetings") Call<Responses.MeetingWrap> createMeeting(@Body MeetingReq b);

    @POST("meetings/{id}/invite") Call<Responses.Ok> inviteToMeeting(@Path("id") long id, @Body InviteReq b);

    /**
     * Joining reuses MeetingReq, so the same body shape that creates a meeting also carries the
     * join data.
     */
    @POST("meetings/{id}/join") Call<Responses.MeetingWrap> joinMeeting(@Path("id") long id, @Body MeetingReq b);

    @POST("meetings/{id}/leave") Call<Responses.Ok> leaveMeeting(@Path("id") long id);

    @POST("calls/initiate") Call<Responses.CallWrap> initiateCall(@Body CallReq b);

    /**
     * Group calls start from a chat id and come back as a meeting, not as a CallWrap.
     */
    @POST("calls/group/initiate") Call<Responses.MeetingWrap> initiateGroupCall(@Body GroupCallReq b);

    @POST("reports") Call<Responses.Ok> report(@Body ReportReq b);

    @POST("reels/{id}/duet") Call<Responses.ReelWrap> duet(@Path("id") long id, @Body DuetReq b);

    /**
     * Lists the duets made from one reel, using the same Reels wrapper as the main feed.
     */
    @GET("reels/{id}/duets") Call<Responses.Reels> duets(@Path("id") long id);

    @GET("admin/overview") Call<Responses.AdminOverview> adminOverview();

    @GET("admin/users") Call<Responses.Users> adminUsers();

    @POST("admin/users/{id}/ban") Call<Responses.Ok> adminBan(@Path("id") long id);

    @DELETE("admin/users/{id}") Call<Void> adminDeleteUser(@Path("id") long id);

    /**
     * The admin update reuses ProfileReq, the body the user sends for their own profile.
     */
    @PUT("admin/users/{id}") Call<Responses.UserWrap> adminUpdateUser(@Path("id") long id, @Body ProfileReq b);

    @DELETE("admin/posts/{id}") Call<Void> adminDeletePost(@Path("id") long id);

    @DELETE("admin/reels/{id}") Call<Void> adminDeleteReel(@Path("id") long id);

    /**
     * The raw ResponseBody is not converted, and the caller must close it after reading.
     */
    @GET("admin/messaging-health") Call<ResponseBody> adminMessagingHealth();

    @GET("admin/network") Call<Responses.AdminNetwork> adminNetwork();

    @GET("admin/siblings") Call<ResponseBody> adminSiblings();


    /**
     * Request bodies declared inside the interface are implicitly public and static, so they can
     * be built as new ApiService.LoginReq() and filled through public fields.
     */
    class RegisterReq { public String publicKey; public String username; public String email; public String password; }
    class LoginReq { public String email; public String password; }
    class RefreshReq { public String refreshToken; }
    /**
     * Field names are snake case; with a field-name-based JSON converter they are sent exactly as
     * written.
     */
    class SsoExchangeReq { public String code; public String redirect_uri; public String code_verifier; }
    class PostReq { public String mediaUrl; public String mediaType; public String caption; }
    class StoryReq { public String mediaUrl; }
    class CommentReq { public String content; }
    class ChatReq { public long userId; }
    class GroupReq { public String name; public List<Long> userIds; }
    /**
     * ttlSeconds and replyToId are boxed, so a plain message can leave both null; clientId is a
     * client-chosen string sent next to the ciphertext.
     */
    class MessageReq { public String ciphertext; public String type; public String clientId; public Integer ttlSeconds; public Long replyToId; }
    class EditMsgReq { public String ciphertext; }
    class AddMemberReq { public long userId; }
    class ReactReq { public String emoji; }
    class DeliveredReq { public Long lastMessageId; }
    class ReportReq { public String targetType; public long targetId; public String reason; }
    class DuetReq { public String videoUrl; public String split; public String caption; }
    /**
     * live is a primitive boolean, so it defaults to false when the caller does not set it.
     */
    class MeetingReq { public String name; public String password; public boolean live; }
    class InviteReq {
        public long userId;
        public boolean video;
        public InviteReq() {}
        /**
         * The no-argument constructor leaves video false, while the one-argument constructor below
         * sets it to true, so the two defaults differ.
         */
        public InviteReq(long userId, boolean video) { this.userId = userId; this.video = video; }
        // video par defaut
        public InviteReq(long userId) { this.userId = userId; this.video = true; }
    }
    /**
     * A short reject message for rejectCallWithMessage, with a no-argument constructor as well as
     * a convenience one.
     */
    class RejectMsgReq { public String message; public RejectMsgReq() {} public RejectMsgReq(String m) { this.message = m; } }
    /**
     * video is primitive, so a CallReq built without setting it asks for a non-video call.
     */
    class CallReq { public long calleeId; public boolean video; }
    class GroupCallReq { public long chatId; public boolean video; }
    /**
     * Each flag is nullable, so a caller can change one chat preference and leave the others null.
     */
    class PrefsReq { public Boolean isPinned; public Boolean isMuted; public Boolean isArchived; }
    class HighlightReq { public String name; public String coverUrl; public List<Long> storyIds; }
    class ResetReq { public String email; public String code; public String password; }
    class ProfileReq { public String username; public String bio; public String avatarUrl; public String publicKey; }
    class PasswordReq { public String currentPassword; public String newPassword; }
    /**
     * speed is a primitive float and is sent as 0.0 unless set; every other field is a nullable
     * string.
     */
    class ReelReq { public String videoUrl; public String caption; public String audioUrl; public String audioTitle; public String productName; public String productUrl; public String productPrice; public String productCurrency; public String effect; public float speed; }
}

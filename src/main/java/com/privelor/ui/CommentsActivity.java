/*
 * Loads the comments of one target and lets the user add new ones, choosing the reel or post
 * endpoints from the intent's type extra. The window is reshaped before setContentView, and the
 * target is read from the intent before load runs. Sending posts the text and appends only the
 * comment returned by the server to the shared list, without reloading it. Emoji buttons insert
 * their own label into the input.
 */
package com.privelor.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.R;
import com.privelor.api.ApiClient;
import com.privelor.api.ApiService;
import com.privelor.model.Comment;
import com.privelor.model.Responses;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Bottom-sheet look-alike comments panel for a post or a reel.
 * Tapping outside, the close button or the drag handle dismisses it.
 */
public class CommentsActivity extends AppCompatActivity {
    public static final String EXTRA_TARGET_ID   = "target_id";
    public static final String EXTRA_TARGET_TYPE = "target_type"; // "reel" for reels, otherwise a post

    private final List<Comment> comments = new ArrayList<>();
    private CommentAdapter adapter;
    private View tvEmpty;
    private long targetId;
    private boolean isReel;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 35% of the screen height
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.gravity = android.view.Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // The height is derived from the display's pixel height, so a 2400 px screen gives a
            // 840 px panel.
            int h = (int) (getResources().getDisplayMetrics().heightPixels * 0.35);
            lp.height = h;
            getWindow().setAttributes(lp);
        }
        setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_comments);
        // A missing id falls back to -1, which is still sent to the server as it is.
        targetId = getIntent().getLongExtra(EXTRA_TARGET_ID, -1L);
        // Only the exact value "reel" selects the reel endpoints; a missing or other value means a
        // post.
        isReel = "reel".equals(getIntent().getStringExtra(EXTRA_TARGET_TYPE));

        View btnClose = findViewById(R.id.btnClose);
        if (btnClose != null) btnClose.setOnClickListener(v -> finish());
        View dragHandle = findViewById(R.id.dragHandle);
        if (dragHandle != null) dragHandle.setOnClickListener(v -> finish());

        RecyclerView rv = findViewById(R.id.rvComments);
        tvEmpty = findViewById(R.id.tvEmpty);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CommentAdapter(comments);
        rv.setAdapter(adapter);

        EditText et = findViewById(R.id.etComment);
        findViewById(R.id.btnSend).setOnClickListener(v -> {
            String text = et.getText().toString().trim();
            // Blank or whitespace-only input sends nothing.
            if (text.isEmpty()) return;
            ApiService.CommentReq r = new ApiService.CommentReq();
            r.content = text;
            Call<Responses.CommentWrap> call = isReel
                    ? ApiClient.get().addReelComment(targetId, r)
                    : ApiClient.get().addComment(targetId, r);
            call.enqueue(new Callback<Responses.CommentWrap>() {
                @Override public void onResponse(Call<Responses.CommentWrap> c, Response<Responses.CommentWrap> resp) {
                    if (resp.isSuccessful() && resp.body() != null && resp.body().comment != null) {
                        comments.add(resp.body().comment);
                        // Inserts at the end index and scrolls there. This matches the server
                        // order only if new comments belong last.
                        adapter.notifyItemInserted(comments.size() - 1);
                        rv.scrollToPosition(comments.size() - 1);
                        // The input is cleared only on success, so a failed send keeps the text
                        // for another try.
                        et.setText("");
                        tvEmpty.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(CommentsActivity.this, "Impossible d'envoyer", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override public void onFailure(Call<Responses.CommentWrap> c, Throwable t) {
                    Toast.makeText(CommentsActivity.this, "Erreur réseau", Toast.LENGTH_SHORT).show();
                }
            });
        });
        setupEmojiShortcuts(et);
        load();
    }

    private void setupEmojiShortcuts(EditText et) {
        // Each shortcut view inserts its own visible text, so the characters come from the layout,
        // not from this code.
        int[] ids = new int[]{
                R.id.tvEmojiHeart, R.id.tvEmojiFire, R.id.tvEmojiClap,
                R.id.tvEmojiLaugh, R.id.tvEmojiLove, R.id.tvEmojiSparkle,
                R.id.tvEmojiParty, R.id.tvEmoji100
        };
        for (int id : ids) {
            View v = findViewById(id);
            // Views missing from the layout, or not TextViews, are skipped without error.
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setOnClickListener(x -> {
                    // Haptic feedback is best-effort; any exception it throws is swallowed so the
                    // emoji still gets inserted.
                    try { x.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_PRESS); } catch (Exception ignored) {}
                    // Short pop animation: scale up to 1.3 over 90 ms, then back to 1 over another
                    // 90 ms.
                    x.animate().scaleX(1.3f).scaleY(1.3f).setDuration(90).withEndAction(() ->
                            x.animate().scaleX(1f).scaleY(1f).setDuration(90).start()).start();
                    // append always adds at the end of the text, whatever the cursor position.
                    et.append(tv.getText());
                    et.requestFocus();
                });
            }
        }
    }

    /**
     * Replaces the whole list with the server's comments. An unsuccessful or empty response leaves
     * the list and the empty view unchanged.
     */
    private void load() {
        Call<Responses.Comments> call = isReel
                ? ApiClient.get().reelComments(targetId)
                : ApiClient.get().postComments(targetId);
        call.enqueue(new Callback<Responses.Comments>() {
            @Override public void onResponse(Call<Responses.Comments> c, Response<Responses.Comments> resp) {
                if (resp.isSuccessful() && resp.body() != null && resp.body().comments != null) {
                    comments.clear();
                    comments.addAll(resp.body().comments);
                    adapter.notifyDataSetChanged();
                    tvEmpty.setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
            @Override public void onFailure(Call<Responses.Comments> c, Throwable t) {
                // Only network failures show a toast; HTTP errors stay silent.
                Toast.makeText(CommentsActivity.this, "Erreur de chargement", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

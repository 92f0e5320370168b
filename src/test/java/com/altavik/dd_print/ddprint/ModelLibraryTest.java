/*
 * Robolectric tests of the model library screen in RootActivity and of ModelItemDetailActivity,
 * driven by clicks and typed text on real views while server holds the rows both screens load. The
 * helpers that open a screen return only after the condition they hand to waitFor holds, so tests
 * start on loaded data. Rows a test adds to server tables are added inside synchronized (server),
 * and the added model is removed again in a finally block.
 */
package com.altavik.dd_print.ddprint;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altavik.dd_print.ddprint.adapter.ModelDetailCardsAdapter;
import com.altavik.dd_print.ddprint.core.BasicHelper;
import com.altavik.dd_print.ddprint.views.activity.LoginActivity;
import com.altavik.dd_print.ddprint.views.activity.ModelItemDetailActivity;
import com.altavik.dd_print.ddprint.views.activity.RootActivity;
import com.altavik.dd_print.ddprint.views.activity.ShowBigPicturePagerActivity;
import com.altavik.dd_print.ddprint.views.widget.SwipeAdapterView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ModelLibraryTest extends AppTestBase {

    /**
     * Runs the full activity setup, clicks the ddLibrary view and returns once the type 建筑 is
     * among the root's texts.
     */
    private RootActivity library() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        root.findViewById(R.id.ddLibrary).performClick();
        waitFor(() -> texts(root).contains("建筑"));
        return root;
    }

    /**
     * Only children the RecyclerView has laid out are searched, so a type scrolled out of view is
     * never clicked; a child without R.id.name makes v null and throws.
     */
    private static void tapType(RecyclerView types, String text) {
        for (int i = 0; i < types.getChildCount(); i++) {
            TextView v = (TextView) types.getChildAt(i).findViewById(R.id.name);
            if (text.equals(v.getText().toString())) v.performClick();
        }
    }

    /**
     * The search action is fired on the EditText itself; the result is whatever activity the root
     * has started by the time this returns, or null, so a later reply needs another
     * getNextStartedActivity call.
     */
    private static Intent search(RootActivity root, String keyword) {
        EditText line = (EditText) root.findViewById(R.id.searchLine);
        line.setText(keyword);
        line.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return shadowOf(root).getNextStartedActivity();
    }

    private ModelItemDetailActivity detail(String id) {
        ModelItemDetailActivity d = Robolectric.buildActivity(ModelItemDetailActivity.class,
                new Intent(context, ModelItemDetailActivity.class).putExtra("id", id)).setup().get();
        waitFor(() -> texts(d.findViewById(R.id.cards)).size() > 0);
        return d;
    }

    private String newUser() {
        // For nanoTime 123456789012 the ddid is "7" plus 56789012, giving "756789012"; a remainder
        // below 10000000 gives a shorter ddid, since the long is not padded.
        String ddid = "7" + System.nanoTime() % 100000000;
        synchronized (server) {
            Map<String, Object> u = new HashMap<>();
            u.put("ddid", ddid);
            u.put("nickname", "评" + ddid);
            u.put("photo", "static/user.png");
            server.table("users").add(u);
        }
        loginAs(ddid);
        return ddid;
    }

    @Test
    @Config(qualifiers = "h640dp")
    public void libraryShowsTypesModelsOfATypeAndFindsByKeyword() {
        RootActivity root = library();
        RecyclerView types = (RecyclerView) root.findViewById(R.id.itemType);
        View grid = root.findViewById(R.id.modelSubClassesGrid);
        assertEquals(Arrays.asList("全部", "人物", "建筑", "工具"), texts(types));
        // At the 640dp screen height set by the qualifier, the type list must show in full: its
        // visible rectangle must be as tall as the view.
        Rect shown = new Rect();
        assertTrue(types.getGlobalVisibleRect(shown));
        assertEquals(types.getHeight(), shown.height());
        tapType(types, "全部");
        waitFor(() -> texts(grid).equals(Arrays.asList("卡通小人", "机器人摆件", "小房子", "扳手", "齿轮组")));
        tapType(types, "工具");
        waitFor(() -> texts(grid).equals(Arrays.asList("扳手", "齿轮组")));

        // The one-element array lets the condition keep what it finds: it accepts a result search
        // already had, or else stores the next started activity, so a match that comes back after
        // the action is still caught.
        Intent[] found = {search(root, "齿轮")};
        waitFor(() -> found[0] != null || (found[0] = shadowOf(root).getNextStartedActivity()) != null);
        assertEquals(ModelItemDetailActivity.class.getName(), found[0].getComponent().getClassName());
        assertEquals("5", found[0].getStringExtra("id"));
    }

    @Test
    public void scrolledGridLeavesTheTrailingSlotBlank() {
        RootActivity root = library();
        RecyclerView grid = (RecyclerView) root.findViewById(R.id.modelSubClassesGrid);
        tapType((RecyclerView) root.findViewById(R.id.itemType), "全部");
        settle();
        waitFor(() -> texts(grid).contains("卡通小人"));
        // scrolling hands the top rows' holders to the lower positions, the trailing slot among them
        grid.scrollBy(0, 10000);
        settle();
        waitFor(() -> grid.findViewHolderForAdapterPosition(5) != null);
        // The five models fill positions 0 to 4, so position 5 is the trailing slot and its view
        // must show no text.
        assertEquals(Arrays.asList(), texts(grid.findViewHolderForAdapterPosition(5).itemView));
    }

    @Test
    public void keywordWithAPlusFindsItsModel() {
        // The copy leaves model 5's row untouched. In form-encoded text a bare '+' decodes as a
        // space, so model 23 is found only if the keyword keeps its '+' on the way to the server;
        // the finally block drops the model even when an assertion fails.
        Map<String, Object> m = new HashMap<>(row("models", "id", "5"));
        m.put("id", "23");
        m.put("title", "螺丝+螺母");
        synchronized (server) {
            server.table("models").add(m);
        }
        try {
            RootActivity root = library();
            Intent[] found = {search(root, "螺丝+螺母")};
            waitFor(() -> found[0] != null || (found[0] = shadowOf(root).getNextStartedActivity()) != null);
            assertEquals("23", found[0].getStringExtra("id"));
        } finally {
            synchronized (server) {
                server.table("models").remove(m);
            }
        }
    }

    @Test
    public void cardsAddedToAShownDetailAreAnnounced() {
        ModelItemDetailActivity d = detail("3");
        // Detail 3 shows one card, so adding a copy of model 4 must give a count of 2 and call
        // onChanged on the observer registered before the add.
        ModelDetailCardsAdapter cards = (ModelDetailCardsAdapter) ((SwipeAdapterView) d.findViewById(R.id.cards)).getAdapter();
        boolean[] told = {false};
        cards.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        cards.addAll(Collections.singletonList(new HashMap<>(row("models", "id", "4"))));
        assertEquals(2, cards.getCount());
        assertTrue(told[0]);
    }

    @Test
    public void searchWithoutKeywordOrMatchOpensNothing() {
        RootActivity root = library();
        // An empty keyword is refused at once, with the toast already shown when search returns;
        // an unmatched one gets 无结果 only later, and even then nothing may have been started.
        assertNull(search(root, ""));
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        assertNull(search(root, "没有这个模型"));
        waitFor(() -> "无结果".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(root).getNextStartedActivity());
    }

    @Test
    public void detailShowsModelAndTakesReviewFavouriteAndDownload() throws Exception {
        // A logged-in user lets the review and favourite steps run without being sent to login.
        String me = newUser();
        ModelItemDetailActivity d = detail("1");
        View card = d.findViewById(R.id.cards);
        assertEquals("卡通小人", ((TextView) card.findViewById(R.id.name)).getText().toString());
        assertEquals("小明", ((TextView) card.findViewById(R.id.uploadUser)).getText().toString());
        assertEquals("人物", ((TextView) card.findViewById(R.id.uploadClasses)).getText().toString());
        assertEquals("395.0B", ((TextView) card.findViewById(R.id.modelSize)).getText().toString());
        ViewPager pager = (ViewPager) d.findViewById(R.id.titleImages);
        assertEquals(2, pager.getAdapter().getCount());
        pager.getChildAt(0).findViewById(R.id.image).performClick();
        Intent big = shadowOf(d).getNextStartedActivity();
        assertEquals(ShowBigPicturePagerActivity.class.getName(), big.getComponent().getClassName());
        // Both image URLs reach the big-picture activity, each the server base plus its static
        // path, in pager order.
        assertEquals(Arrays.asList(server.base + "static/red.png", server.base + "static/orange.png"), big.getStringArrayListExtra("data"));
        View reviews = d.findViewById(R.id.replyList);
        waitFor(() -> texts(reviews).containsAll(Arrays.asList("小红", "打印出来很可爱！", "小刚", "细节不错。")));

        EditText field = (EditText) d.findViewById(R.id.reviewInfo);
        field.setText("好模型" + me);
        d.findViewById(R.id.sendReview).performClick();
        waitFor(() -> texts(reviews).containsAll(Arrays.asList("评" + me, "好模型" + me)));
        assertEquals("", field.getText().toString());

        View star = card.findViewById(R.id.follow);
        // The first click keeps model 1, adding a modelKeeps row with this ddid; the second must
        // remove that row again.
        star.performClick();
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", row("modelKeeps", "ddid", me).get("t_modelstore_id"));
        star.performClick();
        waitFor(() -> row("modelKeeps", "ddid", me) == null);

        card.findViewById(R.id.downloadLine).performClick();
        waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        // The file is found by its name suffix and must equal stubs/static/model.stl byte for
        // byte; a leftover file with the same suffix would make the count 2 and fail the test.
        File[] saved = new File(BasicHelper.getDownloadPath()).listFiles((dir, n) -> n.endsWith("_1.stl"));
        assertEquals(1, saved.length);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/static/model.stl")), Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void reviewNeedsLoginAndText() {
        // Without a login both the review field and the send button start LoginActivity, each
        // start consumed by its own assertion.
        ModelItemDetailActivity d = detail("2");
        d.findViewById(R.id.reviewInfo).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        d.findViewById(R.id.sendReview).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

        newUser();
        // Logged in but with an empty field, send only shows a toast, and after settle no review
        // row has been added.
        int before = server.table("reviews").size();
        d.findViewById(R.id.sendReview).performClick();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(before, server.table("reviews").size());
    }

    @Test
    public void starOfAKeptModelCancelsFirst() {
        String me = newUser();
        Map<String, Object> keep = new HashMap<>();
        keep.put("ddid", me);
        keep.put("t_modelstore_id", "2");
        synchronized (server) {
            server.table("modelKeeps").add(keep);
        }
        // The keep row exists before the page opens, so the star is drawn from
        // R.drawable.start_is; waiting for that drawable means the click cancels the keep and
        // removes the row.
        ModelItemDetailActivity d = detail("2");
        ImageView star = (ImageView) d.findViewById(R.id.cards).findViewById(R.id.follow);
        waitFor(() -> star.getDrawable() != null && shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.start_is);
        star.performClick();
        waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(row("modelKeeps", "ddid", me));
    }
}

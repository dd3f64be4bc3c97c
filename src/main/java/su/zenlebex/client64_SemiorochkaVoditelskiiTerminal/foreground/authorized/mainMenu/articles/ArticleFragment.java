/*
 * Shows one article, fetched by id from the bound service, as Markdown rendered to HTML in a
 * WebView. fetchArticle pulls the article synchronously and a listener registered on service
 * connect pushes later versions; both paths end in showArticle, which sets the title and then
 * either waits in a loading state when text is absent or renders on a worker thread. Rendering
 * fills an asset HTML template whose style block is built from theme attributes, and the loading
 * panel hides once the WebView reports the page.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.articles;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.support.AppLog;
import app.support.AssetUtils;
import app.support.StringUtils;
import app.support.ThemeUtils;

import com.commonsware.cwac.anddown.AndDown;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.event.EventReceiver;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Article;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ArticlesCallback;

public class ArticleFragment extends BaseFragment {

    View rootView;
    Handler handler;
    Integer articleId;
    Article article;
    ArticlesCallback.ArticlesCallbackStub articleListener;
    /**
     * Filled on first use by buildHtml and kept for the fragment's lifetime, with the stylesheet
     * already inlined.
     */
    String htmlTemplate = null;
    AndDown markdown = new AndDown();

    /**
     * Fills the "notifications.css" asset's {{name}} placeholders with values from the current
     * theme, so for example {{textColor}} becomes the hex string for baseFontColor. A blank
     * stylesheet yields an empty string and the page renders unstyled.
     */
    private String buildStyleCss() {
        String stylesheet = AssetUtils.readAssetText("notifications.css", requireContext());
        if (StringUtils.isBlank(stylesheet)) {
            return "";
        }

        Map<String, String> colors = new HashMap<>();
        colors.put("textSize", ThemeUtils.getThemeDimensionString(requireContext(), R.attr.baseFontSize));
        colors.put("largeTextSize", ThemeUtils.getThemeDimensionString(requireContext(), R.attr.largeFontSize));
        colors.put("textColor", ThemeUtils.getAppThemeColorHex(R.attr.baseFontColor));
        colors.put("backColor", ThemeUtils.getAppThemeColorHex(R.attr.backColor));
        colors.put("linkColor", ThemeUtils.getAppThemeColorHex(R.attr.primaryButtonBackground));
        colors.put("linkActiveColor", ThemeUtils.getAppThemeColorHex(R.attr.primaryButtonActiveBackground));

        for (Map.Entry<String, String> color : colors.entrySet()) {
            String colorName = color.getKey();
            String colorValue = color.getValue();
            // The braces are escaped because replaceAll takes a regular expression; every
            // occurrence of the placeholder is replaced.
            stylesheet = stylesheet.replaceAll("\\{\\{" + colorName + "\\}\\}", colorValue);
        }

        return stylesheet;
    }

    private String buildHtml(String title, String body) {
        // Template reading and CSS building happen only once, so theme values are those in effect
        // on the first render.
        if (htmlTemplate == null) {
            htmlTemplate = AssetUtils.readAssetText("notifications.html", requireContext())
                    .replace("{{style}}", buildStyleCss());
        }

        String html = htmlTemplate.replace("{{body}}", body);
        // A null title leaves the {{title}} placeholder untouched, while the body is always
        // substituted.
        if (title != null) {
            html = html.replace("{{title}}", title);
        }

        return html;
    }

    private static void loadHtml(WebView webView, String html) {
        // The asset base URL lets relative references in the template resolve to files in the
        // app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html; charset=utf-8", "utf-8", null);
        AppLog.logDebug("ArticleFragment", "Article text shown");
    }

    /**
     * Runs on the worker thread started by showArticle, keeping Markdown conversion and template
     * work off the main thread; only loadHtml is posted back, since the WebView must be driven
     * from the UI thread.
     */
    private void renderArticle(String text, Article article, WebView webView) {
        String body = markdown.markdownToHtml(text);
        String html = buildHtml(article.getTitle(), body);
        rootView.post(() -> loadHtml(webView, html));
    }

    protected void fetchArticle() {
        if (articleId != null && service != null) {
            AppLog.logDebug("ArticleFragment", String.format(Locale.US, "Fetching article #%d", articleId));
            try {
                // getArticle answers synchronously, so its result, possibly null, goes straight to
                // showArticle; a RemoteException leaves the current display as it is.
                this.showArticle(service.getArticle(articleId));
            } catch (RemoteException ignored) {
            }
        }
    }

    protected void showArticle(@Nullable Article article) {
        AppLog.logDebug("ArticleFragment", String.format(Locale.US, "Loading article %s", article != null ? article.toJson().toString() : null));
        // Stored even when the view is not yet inflated so onCreateView can show it later.
        this.article = article;
        if (article != null && rootView != null) {
            String text = article.getText();
            if (text != null) {
                // Turns each two-character sequence of backslash and n into a real newline before
                // Markdown parsing.
                text = text.replace("\\n", "\n");
            }

            TextView titleView = (TextView) rootView.findViewById(R.id.titleTextView);
            titleView.setText(article.getTitle());

            WebView webView = rootView.findViewById(R.id.webView);
            webView.stopLoading();

            // The title is already shown; without text the loading panel stays up until the
            // listener delivers a fuller article.
            if (text == null) {
                setLoadingState(true);
                AppLog.logDebug("ArticleFragment", "Article text is null, waiting for article updated");
                return;
            }

            String articleText = text;
            new Thread(() -> this.renderArticle(articleText, article, webView)).start();
        }
    }

    protected void setLoadingState(boolean loading) {
        // The swipe wrapper and the loading panel are mutually exclusive, exactly one being
        // visible, and the refresh spinner follows the loading flag.
        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.webViewWrapper);
        swipeRefreshLayout.setRefreshing(loading);
        LinearLayout loadingLayout = rootView.findViewById(R.id.loadingLayout);
        if (loading) {
            swipeRefreshLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    public void onRefresh() {
        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.webViewWrapper);
        swipeRefreshLayout.setRefreshing(true);
        fetchArticle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        handler = new Handler(requireContext().getMainLooper());
        createListener();

        super.onCreate(savedInstanceState);

        // A missing argument becomes id 0; the fetch here does nothing until a service is
        // connected, which onServiceConnected covers.
        articleId = getArguments().getInt("articleId", 0);
        fetchArticle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_article, container, false);

        WebView webView = rootView.findViewById(R.id.webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Links whose host appears anywhere in the current page URL string load in place;
                // anything else, including requests with no current URL or no host, goes to an
                // external app through ACTION_VIEW.
                if (view.getUrl() == null || request.getUrl() == null || request.getUrl().getHost() == null) {
                    // Open in external browser
                } else if (view.getUrl().contains(request.getUrl().getHost())) {
                    // Same host, loading in same WebView
                    return false;
                }

                // Opening in external link
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                view.getContext().startActivity(intent);
                return true;
            }

            // Both page-visible and page-finished clear the loading state, so the panel goes away
            // at whichever fires first.
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                setLoadingState(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setLoadingState(false);
            }
        });

        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.webViewWrapper);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ArticleFragment.this.onRefresh();
            }
        });
        // Pull-to-refresh is enabled only while the page sits at the top, so a downward drag
        // elsewhere scrolls the article; scroll listeners need API 23, so older devices get no
        // pull-to-refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //noinspection AndroidLintNewApi
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    swipeRefreshLayout.setEnabled(scrollY == 0);
                }
            });
        } else {
            swipeRefreshLayout.setEnabled(false);
        }

        // Re-shows an article that arrived before this view existed or was kept from an earlier
        // view.
        if (article != null) {
            showArticle(article);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                eventBus.subscribe(
                        "SkatServiceState",
                        8,
                        new EventReceiver.ResultListener() {
                            @Override
                            public void onEventResult(int resultCode, Bundle resultData) {
                                fetchArticle();
                            }
                        }
                );
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("articleId", articleId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            service.registerArticlesListener(articleListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Fetches only when no article has arrived yet, avoiding a second render after an earlier
        // fetch or callback already supplied one.
        if (article == null) {
            fetchArticle();
        }
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        if (service == null) {
            return;
        }
        try {
            service.unregisterArticlesListener(articleListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void createListener() {
        articleListener = new ArticlesCallback.ArticlesCallbackStub() {
            @Override
            public void onArticles(List<Article> items) throws RemoteException {

            }

            @Override
            public void onArticle(Article article) throws RemoteException {
                // Posted to the main looper because binder callbacks run off the UI thread and
                // showArticle touches views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showArticle(article);
                    }
                });
            }
        };
    }
}

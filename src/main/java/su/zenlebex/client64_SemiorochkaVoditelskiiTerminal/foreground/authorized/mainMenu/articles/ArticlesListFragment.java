/*
 * Shows the list of articles from the bound service and opens one when tapped. The articles
 * listener is made in the constructor and registered once the service connects; every list it
 * delivers replaces the adapter contents on the main thread and stops the refresh spinner. The
 * list is requested on connect, on each resume and on pull-to-refresh. A read-all button marks
 * every stored article read through the local StorageManager and redisplays the records it
 * returns.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.authorized.mainMenu.articles;

import adapters.ArticlesAdapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.storage.StorageManager;

import storage.records.StoredRecord;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.R;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.foreground.BaseFragment;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Article;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service.ArticlesCallback;

public class ArticlesListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private StorageManager articleStore;
    View rootView;
    Handler handler;
    ArticlesCallback.ArticlesCallbackStub articleListener;
    ArticlesAdapter articlesAdapter;

    /**
     * Created here so the listener exists before onServiceConnected registers it.
     */
    public ArticlesListFragment() {
        createListener();
    }

    @Override
    public void onAttach(Context context) {
        // Handler and store need a Context, so they are set on attach rather than in the
        // constructor.
        handler = new Handler(context.getMainLooper());
        articleStore = StorageManager.getInstance(context);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_articles_list, container, false);
        articlesAdapter = new ArticlesAdapter(requireContext());

        Button readAll = rootView.findViewById(R.id.read_all);
        readAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store work is posted to the main handler; a null result from markAllRead
                // leaves the list and the spinner as they were.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<StoredRecord> articles = articleStore.articles.markAllRead();
                        if (articles != null) {
                            List<Article> items = new ArrayList<>();
                            // Each stored record is wrapped as an Article so the adapter gets the
                            // same type the service delivers.
                            for (StoredRecord storedArticle : articles) {
                                items.add(new Article(storedArticle));
                            }
                            articlesAdapter.setArticles(items);

                            SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.articlesListWrapper);
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        });

        ListView articlesList = rootView.findViewById(R.id.articlesList);
        // The ListView shows emptyList in place of rows whenever the adapter has no items.
        articlesList.setEmptyView(rootView.findViewById(R.id.emptyList));
        articlesList.setAdapter(articlesAdapter);
        articlesList.setOnItemClickListener(this);

        SwipeRefreshLayout wrapper = rootView.findViewById(R.id.articlesListWrapper);
        wrapper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a service nothing could answer, so the spinner is cancelled at once.
                if (service == null) {
                    wrapper.setRefreshing(false);
                    return;
                }
                wrapper.setRefreshing(true);
                try {
                    // The spinner is stopped by onArticles when the list arrives.
                    service.requestArticleList();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Article item = (Article) articlesAdapter.getItem(position);

        // Marks the article read locally before navigating; the id goes under "articleId", the key
        // the article screen reads.
        articleStore.articles.setRead(item.getId(), true);
        Bundle bundle = new Bundle();
        bundle.putInt("articleId", item.getId());
        navigateWithArgs(R.id.action_articlesListFragment_to_articleFragment, bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the first connection there is no service; onServiceConnected then makes the
        // request.
        if (service == null) {
            return;
        }

        try {
            service.requestArticleList();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        if (service == null) {
            return;
        }

        try {
            // The listener is registered before the list is requested, so it is already in place
            // for the reply.
            service.registerArticlesListener(articleListener);
            service.requestArticleList();
        } catch (RemoteException e) {
            e.printStackTrace();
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
            public void onArticles(List<Article> articles) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main looper because binder callbacks arrive off the UI
                        // thread; the whole list is replaced each time.
                        articlesAdapter.setArticles(articles);

                        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.articlesListWrapper);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onArticle(Article article) {

            }
        };
    }
}

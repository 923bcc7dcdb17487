/*
 * Dagger binding for NewsRepository. attach resolves three keyed bindings through the linker, and
 * getDependencies reports them so the graph can check them. get builds the repository from their
 * current values. attach must run before get, since until then the three fields are null.
 */
package com.norsazo.cooper.news;

import com.norsazo.cooper.infrastructure.network.http.WebClient;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.net.URL;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * A {@code Binder} of the singleton {@code NewsRepository}. Written out because the reflective
 * binding would key the @Named feed address by the JVM's annotation text, which differs from the
 * module's key "@javax.inject.Named(value=NewsFeedURL)".
 */
@SuppressWarnings({"unchecked", "unused"})
public final class NewsRepository$$InjectAdapter extends Binding<NewsRepository> {

    private Binding<Executor> mainThreadExecutor;
    private Binding<WebClient> webClient;
    private Binding<URL> newsUrl;

    public NewsRepository$$InjectAdapter() {
        // The provide key is the class name and the members key is its "members/" form. The true
        // argument marks the binding as a singleton, so the graph hands out one instance.
        super("com.norsazo.cooper.news.NewsRepository", "members/com.norsazo.cooper.news.NewsRepository", true, NewsRepository.class);
    }

    @Override
    public void attach(Linker linker) {
        ClassLoader loader = getClass().getClassLoader();
        // Qualified keys take the form "@annotation(...)/type". If the text differs from the
        // providing module's key, the link cannot be resolved.
        mainThreadExecutor = (Binding<Executor>) linker.requestBinding(
                "@com.norsazo.cooper.base.Threading$MainThread()/java.util.concurrent.Executor", NewsRepository.class, loader);
        webClient = (Binding<WebClient>) linker.requestBinding(
                "com.norsazo.cooper.infrastructure.network.http.WebClient", NewsRepository.class, loader);
        newsUrl = (Binding<URL>) linker.requestBinding("@javax.inject.Named(value=NewsFeedURL)/java.net.URL", NewsRepository.class, loader);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(mainThreadExecutor);
        getBindings.add(webClient);
        getBindings.add(newsUrl);
    }

    @Override
    public NewsRepository get() {
        // The arguments must follow the order of NewsRepository's constructor: executor, web
        // client, feed URL.
        return new NewsRepository(mainThreadExecutor.get(), webClient.get(), newsUrl.get());
    }
}

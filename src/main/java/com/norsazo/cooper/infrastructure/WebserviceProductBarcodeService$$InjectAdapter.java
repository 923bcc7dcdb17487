/*
 * Dagger 1 binding that constructs a WebserviceProductBarcodeService from four dependencies looked
 * up by key string. attach must run before get, since get reads the bindings it fills;
 * getDependencies hands all four to the linker so a missing one is reported when the graph is
 * checked.
 */
package com.norsazo.cooper.infrastructure;

import com.norsazo.cooper.infrastructure.network.http.WebClient;
import com.google.common.collect.ImmutableMap;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.Executor;

/**
 * A {@code Binder} of {@code WebserviceProductBarcodeService}. Written out because the reflective
 * binding would key the @Named URL template and code map by the JVM's annotation text, which
 * differs from the module's keys "@javax.inject.Named(value=...)".
 */
@SuppressWarnings({"unchecked", "unused"})
public final class WebserviceProductBarcodeService$$InjectAdapter extends Binding<WebserviceProductBarcodeService> {

    private Binding<WebClient> webClient;
    private Binding<String> urlTemplate;
    private Binding<ImmutableMap<String, String>> productCodeMap;
    private Binding<Executor> mainThreadExecutor;

    public WebserviceProductBarcodeService$$InjectAdapter() {
        // Not a singleton: each get creates a new service.
        super("com.norsazo.cooper.infrastructure.WebserviceProductBarcodeService",
                "members/com.norsazo.cooper.infrastructure.WebserviceProductBarcodeService", false, WebserviceProductBarcodeService.class);
    }

    @Override
    public void attach(Linker linker) {
        ClassLoader loader = getClass().getClassLoader();
        webClient = (Binding<WebClient>) linker.requestBinding(
                "com.norsazo.cooper.infrastructure.network.http.WebClient", WebserviceProductBarcodeService.class, loader);
        urlTemplate = (Binding<String>) linker.requestBinding(
                "@javax.inject.Named(value=BarcodeServiceURLTemplate)/java.lang.String", WebserviceProductBarcodeService.class, loader);
        // The key spells the generic type in full, with a space after the comma, and must match
        // the module's key exactly.
        productCodeMap = (Binding<ImmutableMap<String, String>>) linker.requestBinding(
                "@javax.inject.Named(value=productCodeMap)/com.google.common.collect.ImmutableMap<java.lang.String, java.lang.String>",
                WebserviceProductBarcodeService.class, loader);
        // A qualifier with no members is keyed with empty parentheses and its nested class written
        // with $.
        mainThreadExecutor = (Binding<Executor>) linker.requestBinding(
                "@com.norsazo.cooper.base.Threading$MainThread()/java.util.concurrent.Executor", WebserviceProductBarcodeService.class, loader);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only provision dependencies are listed, as the service takes everything through its
        // constructor.
        getBindings.add(webClient);
        getBindings.add(urlTemplate);
        getBindings.add(productCodeMap);
        getBindings.add(mainThreadExecutor);
    }

    @Override
    public WebserviceProductBarcodeService get() {
        // Arguments follow the constructor's order: client, URL template, code map, main thread
        // executor.
        return new WebserviceProductBarcodeService(webClient.get(), urlTemplate.get(), productCodeMap.get(), mainThreadExecutor.get());
    }
}

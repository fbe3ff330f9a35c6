package com.selvario.common.security

/**
 * Koin module for the capture-uploader singleton.
 *
 * The `HttpClient` is resolved with the [app.net.HttpQualifiers.client] qualifier.
 */
val module = org.koin.dsl.module {
    // single makes Koin build one CaptureUploader and share it with every injection.
    single {
        CaptureUploader(
            httpClient = get<io.ktor.client.HttpClient>(
                qualifier = app.net.HttpQualifiers.client,
            ),
            keyValueStore = get<preferences.PreferenceStore>(),
        )
    }
}

package pro.dorvelio.app.data.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Клиент API приложения. Базовый адрес — настройка: системное свойство dorvelio.api.url
 * (читается при создании клиента), по умолчанию сервер приложения.
 */
object ApiClient {
    const val BASE_URL_PROPERTY = "dorvelio.api.url"
    const val DEFAULT_BASE_URL = "https://dorvelio.pro/"

    /** Сгенерированные адаптеры находятся сами; CheckRequestDto пишет KotlinJsonAdapterFactory. */
    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    fun create(): ProverkaApi = Retrofit.Builder()
        .baseUrl(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL))
        .client(OkHttpClient())
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(ProverkaApi::class.java)
}

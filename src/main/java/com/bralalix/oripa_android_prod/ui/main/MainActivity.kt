/*
 * Shows the site in a web view, and handleUrl decides which links the app takes. Movie links open
 * a player fragment whose result loads a callback URL; oripa: links start a Google Play purchase
 * followed by a page reload; and the card pay page gets the product list appended. Other links
 * load normally, and any login token they carry is kept.
 */
package com.bralalix.oripa_android_prod.ui.main

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.bralalix.oripa_android_prod.OripaApplication
import com.bralalix.oripa_android_prod.R
import kotlinx.coroutines.launch

/**
 * Hosts the site in a web view and handles the links that it hands to the app.
 */
class MainActivity : FragmentActivity() {
    private val webViewModel: WebViewModel by viewModels()
    private val billingViewModel: BillingViewModel by viewModels()
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // From Android 13 on, notifications need this runtime permission; the user's answer is not
        // handled here.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }

        // The player fragment is created below with this same REQUEST_KEY, so its result lands
        // here. A bundle that fromBundle cannot read gives null, and nothing is loaded.
        supportFragmentManager.setFragmentResultListener(REQUEST_KEY, this) { _, bundle ->
            VideoPlayerFragment.Result.fromBundle(bundle)?.let { webView.loadUrl(it.videoCallbackUrl) }
        }
        billingViewModel.purchaseError.observe(this) { showError(it) }

        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Also called for API 24 and later by the WebResourceRequest overload")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handleUrl(Uri.parse(url))
        }
        val path = if (webViewModel.loginToken.isNullOrEmpty()) OripaPath.PATH_LOGIN else OripaPath.PATH_HOME
        webView.loadUrl(getString(R.string.site_url) + path)
    }

    /**
     * This runs on every resume, so purchases that were paid but left unconsumed are finished as
     * well; PurchaseTest expects one added before launch to be credited and consumed.
     */
    override fun onResume() {
        super.onResume()
        (application as OripaApplication).billingRepository.consumeAll()
    }

    /**
     * Returns true when the app takes the link, false to let the web view load it.
     */
    private fun handleUrl(url: Uri): Boolean {
        // Branch order matters: movie links are tested first, so a non-hierarchical link such as
        // mov:;<video>;<callback> is taken before the opaque-link branch.
        val movie = webViewModel.parseMovieUri(url)
        when {
            movie != null -> supportFragmentManager.beginTransaction()
                .add(R.id.container, VideoPlayerFragment.newInstance(movie.videoUrl, movie.videoCallbackUrl, REQUEST_KEY))
                .commit()
            url.scheme == "oripa" -> {
                val itemId = webViewModel.getOripaItemId(url)
                // The listener is registered before the purchase starts, so the page reloads once
                // whatever Play answers, including a cancelled purchase.
                billingViewModel.oncePurchasesUpdatedListener { webView.reload() }
                launchShowingErrors { billingViewModel.purchaseItem(this, itemId) }
            }
            // Opaque links go to the web view here, ahead of getQueryParameter, which throws on
            // non-hierarchical URIs.
            !url.isHierarchical -> return false
            // A card pay link that already carries pinfo falls through to the web view untouched.
            // With one product, pinfo looks like 370 coins:¥370:cc1_370.
            url.path == OripaPath.PATH_FILE_CARD_PAY_PHP && url.getQueryParameter("pinfo") == null -> launchShowingErrors {
                val pinfo = billingViewModel.convertSkuDetailsToPInfo(billingViewModel.getSkuDetails())
                webView.loadUrl(url.buildUpon().appendQueryParameter("pinfo", pinfo).build().toString())
            }
            else -> {
                url.getQueryParameter("token")?.let { webViewModel.setLoginToken(it) }
                if (url.path == OripaPath.PATH_LOGOUT) {
                    webViewModel.removeLoginToken()
                }
                return false
            }
        }
        return true
    }

    private fun launchShowingErrors(block: suspend () -> Unit) {
        lifecycleScope.launch {
            try {
                block()
            } catch (e: Exception) {
                showError(e)
            }
        }
    }

    private fun showError(error: Exception) {
        AlertDialog.Builder(this)
            .setMessage(error.message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    companion object {
        private const val REQUEST_KEY = "video_player"
    }
}

package com.zenritra.glean.youtube

import android.content.Context
import android.view.View
import android.webkit.WebView

/**
 * 창이 가려지거나 PiP 로 줄어도 페이지가 계속 재생되는 WebView.
 *
 * WebView 는 창이 안 보이게 되면 페이지를 멈추므로, 창의 가시성을 늘 '보임'으로 넘긴다.
 */
class BackgroundWebView(context: Context, val name: String) : WebView(context) {
    override fun onWindowVisibilityChanged(visibility: Int) {
        if (visibility != View.VISIBLE) Log.i("web", "$name: 창 가려짐 → 페이지는 계속 돈다")
        super.onWindowVisibilityChanged(View.VISIBLE)
    }
}

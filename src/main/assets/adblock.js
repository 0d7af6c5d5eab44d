// Applies window.__glytRules in the page: hides ad slots, skips player ads, reports ad_skip_failed and enforcement.
(function () {
  const r = window.__glytRules;
  if (!r) return;
  const flags = r.flags || {};
  const list = function (k) { return Array.isArray(r[k]) ? r[k] : []; };
  const post = function (m) { if (window.__glyt && window.__glyt.post) window.__glyt.post(m); };
  const find = function (sels) {
    for (const s of sels) { try { const el = document.querySelector(s); if (el) return el; } catch (e) {} }
    return null;
  };

  // A newer run (new rules) replaces the previous one.
  const old = window.__glytAd;
  if (old) { clearInterval(old.timer); if (old.style) old.style.remove(); }
  const st = window.__glytAd = { timer: 0, style: null, adSince: 0, failSent: false, fast: null };

  if (flags.block && list('hide').length) {
    const css = document.createElement('style');
    css.textContent = list('hide').map(function (s) { return s + '{display:none!important}'; }).join('\n');
    st.style = css;
    const attach = function () {
      if (!css.isConnected && document.documentElement) (document.head || document.documentElement).appendChild(css);
    };
    attach();
    if (!document.documentElement) {
      new MutationObserver(function (_, o) { if (document.documentElement) { o.disconnect(); attach(); } })
        .observe(document, { childList: true });
    }
    st.attach = attach;
  }

  function tick() {
    if (st.attach) st.attach();
    if (!window.__glytEnforced && find(list('enforcement'))) {
      window.__glytEnforced = true;
      post({ t: 'ev', ev: 'enforcement' });
    }
    if (!flags.skip) return;
    for (const s of list('skip')) {
      try { document.querySelectorAll(s).forEach(function (b) { if (b.getClientRects().length) b.click(); }); } catch (e) {}
    }
    const player = document.querySelector('.ad-showing, .ad-interrupting');
    const v = player && player.querySelector('video');
    if (v) {
      const now = Date.now();
      if (!st.adSince) { st.adSince = now; st.failSent = false; }
      v.playbackRate = 16;
      st.fast = v;
      if (isFinite(v.duration) && v.duration > 0 && v.currentTime < v.duration - 0.1) v.currentTime = v.duration;
      if (!st.failSent && now - st.adSince >= 20000) {
        st.failSent = true;
        post({ t: 'ev', ev: 'ad_skip_failed' });
      }
    } else {
      st.adSince = 0;
      // The ad shares the element with the real video; undo our speed-up if the site did not.
      if (st.fast && st.fast.playbackRate === 16) st.fast.playbackRate = 1;
      st.fast = null;
    }
  }

  st.timer = setInterval(tick, 1000);
  tick();
})();

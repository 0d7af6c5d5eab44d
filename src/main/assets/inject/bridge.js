// Page<->app bridge: __glyt.post(msg) to the app; __glyt.cmd(action, value) and __glyt.pip(on) from the app.
(function () {
  const g = window.__glyt = window.__glyt || {};
  if (g.bridgeOn) return;
  g.bridgeOn = true;

  g.post = function (msg) {
    try { if (window.glytNative) window.glytNative.postMessage(JSON.stringify(msg)); } catch (e) {}
  };

  // The player's <video>, else the first <video> on the page.
  g.video = function () {
    return document.querySelector('#movie_player video, video.html5-main-video') || document.querySelector('video');
  };

  const click = function (sel) {
    const b = document.querySelector(sel);
    if (b) b.click();
    return !!b;
  };

  g.cmd = function (action, value) {
    if (action === 'next') return click('.ytp-next-button, button[aria-label="Next video"]') ? 'ok' : (history.forward(), 'history');
    if (action === 'prev') return click('.ytp-prev-button, button[aria-label="Previous video"]') ? 'ok' : (history.back(), 'history');
    const v = g.video();
    if (!v) return 'no-video';
    if (action === 'play') { const p = v.play(); if (p && p.catch) p.catch(function () {}); return 'ok'; }
    if (action === 'pause') { v.pause(); return 'ok'; }
    if (action === 'seek') {
      const s = Number(value);
      if (!isFinite(s)) return 'bad-value';
      v.currentTime = Math.max(0, isFinite(v.duration) ? Math.min(s, v.duration) : s);
      return 'ok';
    }
    return 'unknown';
  };

  g.pip = function (on) {
    g.pipOn = !!on;
    if (document.documentElement) document.documentElement.classList.toggle('glyt-pip', g.pipOn);
    return 'ok';
  };
})();

// Watches the page's main <video> and reports "now" state plus stall, stall_stuck and vid events to the app.
(function () {
  const g = window.__glyt = window.__glyt || {};
  if (g.monitorOn) return;
  g.monitorOn = true;
  const post = function (m) { if (g.post) g.post(m); };
  const main = function () { return g.video ? g.video() : document.querySelector('video'); };
  const vidOf = function () { return new URLSearchParams(location.search).get('v') || ''; };
  const num = function (x) { return isFinite(x) ? Math.round(x * 10) / 10 : 0; };
  let lastVid = '', lastSent = 0, stallAt = 0, stuckSent = false;

  function send() {
    const v = main();
    const live = navigator.mediaSession && navigator.mediaSession.metadata;
    const m = g.meta || (live ? { title: live.title, author: live.artist } : {});
    lastSent = Date.now();
    post({
      t: 'now',
      playing: !!v && !v.paused && !v.ended,
      hasVideo: !!(v && v.currentSrc),
      width: v ? v.videoWidth || 0 : 0,
      height: v ? v.videoHeight || 0 : 0,
      vid: vidOf(),
      title: m.title || document.title || '',
      author: m.author || '',
      position: v ? num(v.currentTime) : 0,
      duration: v ? num(v.duration) : 0,
    });
  }
  g.notify = send;

  // Called on every media event and once a second: id changes, stuck stalls, periodic position.
  function check() {
    const id = vidOf();
    if (id !== lastVid) {
      lastVid = id;
      stallAt = 0;
      post({ t: 'ev', ev: 'vid', vid: id });
      send();
    }
    const now = Date.now();
    if (stallAt && !stuckSent && now - stallAt >= 20000) {
      stuckSent = true;
      post({ t: 'ev', ev: 'stall_stuck', ms: now - stallAt });
    }
    const v = main();
    if (v && !v.paused && !v.ended && now - lastSent >= 5000) send();
  }

  function onMedia(e) {
    const v = main();
    if (e.target !== v) return;
    switch (e.type) {
      case 'waiting':
        if (!v.paused && !stallAt) { stallAt = Date.now(); stuckSent = false; }
        break;
      case 'playing':
        if (stallAt) { post({ t: 'ev', ev: 'stall', ms: Date.now() - stallAt }); stallAt = 0; }
        send();
        break;
      case 'pause': case 'ended':
        stallAt = 0;
        send();
        break;
      case 'timeupdate':
        break;
      default:
        send();
    }
    check();
  }

  ['play', 'playing', 'pause', 'ended', 'loadedmetadata', 'resize', 'seeked', 'waiting', 'timeupdate']
    .forEach(function (t) { document.addEventListener(t, onMedia, true); });
  setInterval(check, 1000);
})();

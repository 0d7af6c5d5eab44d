// Wraps navigator.mediaSession.metadata so the page's title/artist land in __glyt.meta and trigger a "now" update.
(function () {
  const g = window.__glyt = window.__glyt || {};
  const ms = navigator.mediaSession;
  if (g.shimOn || !ms) return;
  g.shimOn = true;
  const d = Object.getOwnPropertyDescriptor(Object.getPrototypeOf(ms), 'metadata');
  if (!d || !d.get || !d.set) return;
  Object.defineProperty(ms, 'metadata', {
    configurable: true,
    enumerable: true,
    get: function () { return d.get.call(ms); },
    set: function (m) {
      d.set.call(ms, m);
      g.meta = m ? { title: m.title || '', author: m.artist || '' } : null;
      try { if (g.notify) g.notify(); } catch (e) {}
    },
  });
})();

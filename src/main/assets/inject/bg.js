// Keeps the page "visible" while the app is in the background so playback does not pause.
(function () {
  const g = window.__glyt = window.__glyt || {};
  if (g.bgOn) return;
  g.bgOn = true;
  const def = function (name, value) {
    try { Object.defineProperty(document, name, { configurable: true, get: function () { return value; } }); } catch (e) {}
  };
  def('hidden', false);
  def('webkitHidden', false);
  def('visibilityState', 'visible');
  def('webkitVisibilityState', 'visible');
  const stop = function (e) { e.stopImmediatePropagation(); };
  window.addEventListener('visibilitychange', stop, true);
  document.addEventListener('visibilitychange', stop, true);
  document.addEventListener('webkitvisibilitychange', stop, true);
})();

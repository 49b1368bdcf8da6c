// Page side of the app: playback controls for MainActivity and reports to window.AndroidBridge
(function () {
  function video() {
    return document.querySelector('video');
  }

  function press(selector) {
    var button = document.querySelector(selector);
    if (button) button.click();
  }

  window.ytPlay = function () {
    var v = video();
    if (v) v.play();
  };
  window.ytPause = function () {
    var v = video();
    if (v) v.pause();
  };
  window.ytSeek = function (seconds) {
    var v = video();
    if (v) v.currentTime = seconds;
  };
  window.ytEnsurePlaying = function () {
    var v = video();
    if (v && v.paused) v.play();
  };
  window.ytNext = function () {
    press('.ytp-next-button, button[aria-label*="Next"], button[aria-label*="다음"]');
  };
  window.ytPrev = function () {
    press('.ytp-prev-button, button[aria-label*="Previous"], button[aria-label*="이전"]');
  };

  function report(v) {
    var bridge = window.AndroidBridge;
    if (!bridge) return;
    var playing = !v.paused && !v.ended;
    var rect = v.getBoundingClientRect();
    bridge.updatePictureInPictureState(playing, v.videoWidth, v.videoHeight,
        Math.round(rect.left), Math.round(rect.top), Math.round(rect.width), Math.round(rect.height));
    var meta = navigator.mediaSession && navigator.mediaSession.metadata;
    bridge.updateMediaState((meta && meta.title) || document.title, (meta && meta.artist) || '',
        playing, v.currentTime || 0, isFinite(v.duration) ? v.duration : 0);
  }

  // Media events do not bubble: listen on document in the capture phase, so videos the site swaps in are covered
  ['play', 'pause', 'loadedmetadata', 'seeked', 'ended'].forEach(function (type) {
    document.addEventListener(type, function (event) {
      if (event.target instanceof HTMLVideoElement) report(event.target);
    }, true);
  });

  var current = video();
  if (current) report(current);
})();

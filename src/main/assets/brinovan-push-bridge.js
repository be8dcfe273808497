// Injected by PushPlugin on every page of the app's origin: makes the BrinoVanPush plugin
// reachable as window.BrinoVanPush and passes its events on to the page as the DOM events
// "brinovanpush:token" and "brinovanpush:message" ({detail: the event's data}).
(function () {
  var cap = window.Capacitor;
  if (!cap || window.BrinoVanPush) return;
  var push = cap.Plugins.BrinoVanPush || cap.registerPlugin('BrinoVanPush');
  window.BrinoVanPush = push;
  ['token', 'message'].forEach(function (name) {
    push.addListener(name, function (data) {
      window.dispatchEvent(new CustomEvent('brinovanpush:' + name, { detail: data }));
    });
  });
})();

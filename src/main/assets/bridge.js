// Injected by MainActivity into bundled file:/// pages: marks the native bridge as active.
(function () {
  if (window._bridgeInjected) return;
  window._bridgeInjected = true;
  console.log('SelveVel Native Bridge active');
})();

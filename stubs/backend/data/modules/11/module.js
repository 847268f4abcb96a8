// Staff directory: granted to Staff, viewable by Member
document.getElementById('status').textContent = 'Alice Archer, Bob Baker';
// Reports the module's name for analytics through the app's Essenza plugin, as modules do on deviceready
document.addEventListener('deviceready', function () { cordova.exec(null, null, 'Essenza', 'partnerModuleName', []); });

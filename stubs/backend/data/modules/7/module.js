// News: a placeholder module page
document.getElementById('status').textContent = 'No news today. Updated ' + new Date().toLocaleString();
// Reports the module's name for analytics through the app's Essenza plugin, as modules do on deviceready
document.addEventListener('deviceready', function () { cordova.exec(null, null, 'Essenza', 'partnerModuleName', []); });

// Members: shown only to the Member role
document.getElementById('status').textContent = 'Welcome, member.';
// Reports the module's name for analytics through the app's Essenza plugin, as modules do on deviceready
document.addEventListener('deviceready', function () { cordova.exec(null, null, 'Essenza', 'partnerModuleName', []); });

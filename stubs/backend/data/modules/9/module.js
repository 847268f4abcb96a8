// Members: shown only to the Member role
document.getElementById('status').textContent = 'Welcome, member.';

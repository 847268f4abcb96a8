// Staff directory: granted to Staff, viewable by Member
document.getElementById('status').textContent = 'Alice Archer, Bob Baker';

-- Config of the real Jabber server (Debian's prosody) that the MIDlet's jobs run against, behind
-- the HTTP polling gateway. stubs/server/server includes it from a config in the folder it
-- chooses, which sets data_path, pidfile and log there.

run_as_root = true

c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
-- the MIDlet logs in with legacy jabber:iq:auth on a stream without TLS
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

modules_enabled = { "legacyauth", "roster", "vcard", "disco", "ping" }
modules_disabled = { "s2s" }

VirtualHost "localhost"
-- a second domain whose jids the MIDlet takes for ICQ contacts; its users get a message from
-- the server itself when they log in
VirtualHost "icq.localhost"
modules_enabled = { "legacyauth", "roster", "vcard", "disco", "ping", "motd" }
motd_text = "Welcome to the ICQ transport"

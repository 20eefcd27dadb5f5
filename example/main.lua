-- A Corona app's main.lua that uses both plug-ins and prints each event that comes back.
local firebaseAuth = require "plugin.firebaseAuth"
local googleSignIn = require "plugin.googleSignIn"

local function show(name)
	return function(event)
		local fields = {}
		for key, value in pairs(event) do
			if type(value) == "table" then value = "{" .. table.concat(value, " ") .. "}" end
			fields[#fields + 1] = key .. "=" .. tostring(value)
		end
		table.sort(fields)
		print(name .. ": " .. table.concat(fields, ", "))
	end
end

firebaseAuth.init()
print("isNetworkAvailable: " .. tostring(firebaseAuth.isNetworkAvailable()))
firebaseAuth.createAccount("ada@example.com", "secret1", show("createAccount"))
print("isSignedIn: " .. tostring(firebaseAuth.isSignedIn()) .. ", getEmail: " .. tostring(firebaseAuth.getEmail()))
firebaseAuth.setDisplayName("Ada", show("setDisplayName"))
print("getDisplayName: " .. tostring(firebaseAuth.getDisplayName()))
firebaseAuth.getRefreshToken(show("getRefreshToken"))
firebaseAuth.doesEmailExist(show("doesEmailExist"), "ada@example.com")
firebaseAuth.signOut(show("signOut"))
firebaseAuth.signIn("ada@example.com", "wrong-password", show("signIn"))
firebaseAuth.sendVerificationCode("+16505550101", show("sendVerificationCode"))
firebaseAuth.signInWithPhoneNumber("123456", show("signInWithPhoneNumber"))
print("getPhoneNumber: " .. tostring(firebaseAuth.getPhoneNumber()))

googleSignIn.init()
googleSignIn.silentSignIn("web-client-id", nil, nil, show("googleSignIn.silentSignIn"))
googleSignIn.signIn("web-client-id", nil, {"https://www.googleapis.com/auth/drive.file"}, function(event)
	show("googleSignIn.signIn")(event)
	if not event.isError then
		firebaseAuth.signInWithGoogle(event.idToken, show("signInWithGoogle"))
		print("getUID: " .. tostring(firebaseAuth.getUID()))
		googleSignIn.signOut(show("googleSignIn.signOut"))
	end
end)

-- The example app: prints the records of each tag that is read.
local nfc = require "plugin.nfc"

local function show(fields, indent)
	for key, value in pairs(fields) do
		if type(value) == "table" then
			print(indent .. key .. ":")
			show(value, indent .. "  ")
		else
			print(indent .. key .. ": " .. value)
		end
	end
end

nfc.init(function(event)
	for i, record in ipairs(event.records) do
		print("record " .. i .. ": " .. record.tnf .. ", " .. record.type)
		show(record.data or {}, "  ")
	end
	nfc.push(event.records)
end)

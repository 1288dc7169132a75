#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml): every resource that res/ defines and the
hand-written melbevel/core/english/R.java names is pinned to its R.java id, so that aapt gives the
packaged resources exactly the ids the compiled code uses. Run from the project root after adding
resources: python3 tools/public_xml.py"""
import os, re, xml.etree.ElementTree as ET

RES = "src/main/res"
R_JAVA = "src/main/java/melbevel/core/english/R.java"

ids = {}
kind = None
for line in open(R_JAVA, encoding="utf-8"):
    m = re.search(r"static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.search(r"int (\w+)\s*=\s*(0x7f[0-9a-fA-F]{6})", line)
    if m and kind != "styleable":
        ids.setdefault(kind, {})[m.group(1)] = m.group(2)

# ids.xml: every id of R.java, so the public ids below are all defined.
with open(os.path.join(RES, "values", "ids.xml"), "w", encoding="utf-8") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for name in sorted(ids["id"]):
        f.write('    <item type="id" name="%s"/>\n' % name)
    f.write("</resources>\n")

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "integer": "integer",
              "style": "style", "string-array": "array", "integer-array": "array", "array": "array",
              "attr": "attr", "bool": "bool", "plurals": "plurals"}
defined = set()
for folder in sorted(os.listdir(RES)):
    base = folder.split("-")[0]
    path = os.path.join(RES, folder)
    if base == "values":
        for fn in os.listdir(path):
            if fn == "public.xml" or not fn.endswith(".xml"):
                continue
            for el in ET.parse(os.path.join(path, fn)).getroot().iter():
                name = el.get("name")
                if not name:
                    continue
                if el.tag == "item" and el.get("type"):
                    defined.add((el.get("type"), name))
                elif el.tag in VALUE_TAGS:
                    defined.add((VALUE_TAGS[el.tag], name.replace(".", "_")))
    else:
        for fn in os.listdir(path):
            defined.add((base, fn.split(".")[0]))

with open(os.path.join(RES, "values", "public.xml"), "w", encoding="utf-8") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/public_xml.py: the ids of R.java. -->\n<resources>\n')
    for kind in sorted(ids):
        for name, rid in sorted(ids[kind].items(), key=lambda kv: kv[1]):
            if (kind, name) in defined:
                f.write('    <public type="%s" name="%s" id="%s"/>\n' % (kind, name, rid))
    f.write("</resources>\n")

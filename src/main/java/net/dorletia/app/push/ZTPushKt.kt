package net.dorletia.app.push

-- Stand-in for the update server's table tb_Version: the version that each company's boxes should run, and its package
CREATE TABLE tb_Version (fi_Type TEXT, fs_VerSion TEXT, fs_UpdateFilePath TEXT);
INSERT INTO tb_Version VALUES ('1001', '1.0.0.2', 'http://127.0.0.1:8090/SuperBox_1.0.0.2.zip');
